package com.selberix.xep.internal;

import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.InStream;
import com.selberix.jdbc.OutStream;
import com.selberix.xep.EventPersister;
import com.selberix.xep.InterfaceResolver;
import com.selberix.xep.XEPException;

import java.util.ArrayList;
import java.util.List;

/**
 * XEP utilities
 * <p/>
 * A set of static methods that build and send XEP requests through the shared buffer.
 */
@SuppressWarnings("unchecked")
public final class Util {

	/**
	 * Shared request buffer. Bytes 0-13 hold the header (three little-endian ints at 0, 4 and 8,
	 * 'X' at 12, the command at 13), and the payload always starts at offset 14. Every method that
	 * writes it locks on it, so only one request is built and sent at a time.
	 */
	public static byte[] buffer = null;

	private static byte[] header;


	/**
	 * Must run before any remote call, because until then buffer is null and synchronized(buffer)
	 * throws NullPointerException. The large buffer is allocated only once; the header array is
	 * recreated on every call.
	 */
	public static synchronized void initBuffer()
	{
		if (null == buffer)
		{
			buffer = new byte[50000000];
			buffer[12] = (byte) 'X';
		}
		header = new byte[14];
		header[12] = (byte) 'X';
	}

	public static void remoteStore(CacheConnection jdbcConnection,byte[] globalbSubscript,int globalbSubscriptLength, byte[] shortdata,
			int shortdataLength)
			// Store Class Instance
	{
		// data stored in globals in a single Globals call that includes the address and the data.

		int dataLength = shortdataLength + globalbSubscriptLength;
		// Address and data together must fit in buffer after the 14-byte header. An overflow
		// raises IndexOutOfBoundsException from arraycopy, outside the try, so it is not wrapped
		// in XEPException.
		synchronized(buffer)
		{

			// write the address and data into the total Length
			System.arraycopy(globalbSubscript, 0, buffer, 14,globalbSubscriptLength);
			System.arraycopy(shortdata, 0,buffer,globalbSubscriptLength+14,shortdataLength);
			writeHeader((byte) 83, dataLength, globalbSubscriptLength, shortdataLength);
			try {
				jdbcConnection.xepCall(buffer, dataLength);
			} catch (Exception ex) {
				throw new XEPException(ex);
			}
		}
	}

	/**
	 * Writes the data into the global and returns the id associated with it.
	 *
	 * @param cacheclass  is the global name
	 * @param cacheclassLength  is the length of the global name
	 * @param pbData    is the data to store
	 * @param pbDataLength  is the length of the data
	 * @return returns the id associated with this Global
	 */
	public static long remoteStore(CacheConnection jdbcConnection, EventPersister event,
			byte[] cacheclass,int cacheclassLength, byte[] pbData, int pbDataLength) {


		int dataLength = pbDataLength + cacheclassLength;
		synchronized(buffer)
		{

			// write the address and data into the total pbDataLength
			System.arraycopy(cacheclass, 0, buffer, 14,cacheclassLength);
			System.arraycopy(pbData, 0,buffer,cacheclassLength+14,pbDataLength);
			writeHeader((byte) 75, dataLength, cacheclassLength, pbDataLength);
			try {
				byte[] answer = jdbcConnection.xepCallReturn(buffer, dataLength);
				// The answer is parsed as a single long id.
				return asLong(event,answer);
			} catch (Exception ex) {
				throw new XEPException(ex);
			}
		}
	}


	public static void remoteStore(CacheConnection jdbcConnection,String cacheClassName, String id, byte[] pbData, int pbDataLength) {

			// Example: class "Person" with id "5" gives "^Person(5)". The id is inserted as is,
			// without quoting.
			String globalbSubscript = '^' + cacheClassName + '(' + id + ')';
			byte[] cacheClassbytes = globalbSubscript.getBytes();
			int cacheClassbytesLength = cacheClassbytes.length;

			int dataLength = pbDataLength + cacheClassbytesLength;
		synchronized(buffer)
		{

			// write the address and data into the total pbDataLength
			System.arraycopy(cacheClassbytes, 0, buffer, 14,cacheClassbytesLength);
			System.arraycopy(pbData, 0,buffer,cacheClassbytesLength+14,pbDataLength);
			writeHeader((byte) 73, dataLength, cacheClassbytesLength, pbDataLength);
			try {
				jdbcConnection.xepCall(buffer, dataLength);
			} catch (Exception ex) {
				throw new XEPException(ex);
			}
		}
	}

	/**
	 * Uses XEP to store the object in the database.
	 *
	 * @param cacheClassName
	 * @param address
	 * @param blockLength
	 * @param block
	 * @return null if there is no exception or the exception encoded as a string in the case of an exception
	 */
	public static String remoteUpdate(CacheConnection jdbcConnection,EventPersister event, String cacheClassName,
			String address, int blockLength, byte[] block)
			// Update/Insert object by ID
	{
		VList l = event.getList();
		l.append(3);
		l.append(cacheClassName);
		l.append(address);
		l.append(blockLength);
		l.append(block);
		int data1Len = l.getLength();
		synchronized(buffer)
		{
			writeHeader((byte) 70, data1Len, 8,0 );
			// The list data must be copied before recycleList hands the list back for reuse. The
			// header and payload regions do not overlap, so writing the header first is harmless.
			System.arraycopy(l.getData(), 0, buffer, 14,data1Len);
			event.recycleList(l);
			try {
				return asString(event, jdbcConnection.xepCallReturn(buffer, data1Len));
			} catch (Exception ex) {
				throw new XEPException(ex);
			}
		}
	}

	public static byte[] remoteGetObject(CacheConnection jdbcConnection,String cacheClassName, String id) {
		String globalbSubscript = '^' + cacheClassName + '(' + id + ')';

		byte[] cacheClassbytes = globalbSubscript.getBytes();
		int cacheClassbytesLength = cacheClassbytes.length;

		int dataLength = cacheClassbytesLength;
		synchronized(buffer)
		{

			// write the address into the buffer
			System.arraycopy(cacheClassbytes, 0, buffer, 14,cacheClassbytesLength);
			// Only the address is sent, so the third header field is 0.
			writeHeader((byte) 79, dataLength, cacheClassbytesLength, 0);
			try {
				return jdbcConnection.xepCallReturn(buffer, dataLength);
			} catch (Exception ex) {
				throw new XEPException(ex);
			}
		}

	}

	public static boolean remoteExists(CacheConnection jdbcConnection,String cacheClassName,
			String id)
	{
		String globalbSubscript = '^' + cacheClassName + '(' + id + ')';

		byte[] cacheClassbytes = globalbSubscript.getBytes();
		int cacheClassbytesLength = cacheClassbytes.length;

		int dataLength = cacheClassbytesLength;
			
		synchronized(buffer)
		{
			// write the address into the buffer
			System.arraycopy(cacheClassbytes, 0, buffer, 14,cacheClassbytesLength);
			writeHeader((byte) 69, dataLength, cacheClassbytesLength, 0);
			try {
				int err = jdbcConnection.xepCallError(buffer, dataLength);
				// The object exists only when the call reports 1. Any other value means false.
				return (err == 1);

			} catch (Exception ex) {
				throw new XEPException(ex);
			}
		}
	}

	public static Object remoteFunction(CacheConnection jdbcConnection,EventPersister event, String persistentClass,
			String functionName, Object[] parameters) {
		// "%apiXEP" calls are dispatched by name. Here persistentClass carries the operation name,
		// such as "LoadClass", not a class.
		if (functionName.equals("%apiXEP")) {
			return remoteMethod(jdbcConnection,event, persistentClass, parameters);
		}
		synchronized(buffer)
		{

			int pk = writeParameters(event, persistentClass, functionName, parameters);

			// For command 77 the second field selects the call form: 0 procedure, 1 function, 2
			// void class method, 3 class method, 4 byte or list function, 5 byte or list class
			// method.
			writeHeader((byte) 77, pk, 1,0);
			try {
				byte[] answer = jdbcConnection.xepCallReturn(buffer, pk);
				return asObject(event, answer);
			} catch (Exception ex) {
				throw new XEPException(ex);
			}
		}
	}

	public static void remoteProcedure(CacheConnection jdbcConnection,EventPersister event, String persistentClass,
			String functionName, Object[] parameters) {
		synchronized(buffer)
		{

			int pk = writeParameters(event, persistentClass, functionName, parameters);
			Util.writeHeader((byte) 77, pk, 0,0);
			try {
				jdbcConnection.xepCallReturn(buffer, pk);
			} catch (Exception ex) {
				throw new XEPException(ex);
			}
		}
	}

	public static Object remoteMethod(CacheConnection jdbcConnection,EventPersister event, String functionName, Object[] parameters) {
		synchronized(buffer)
		{
			int pk = writeParameters(event, parameters);
			// Each known name maps to a fixed sub-code of command 70 in the header's second field,
			// and the names are case-sensitive. Only InsertObjectNoId returns its answer as an
			// object; the others go through asString.
			if (functionName.equals("Handshake"))
				writeHeader((byte) 70, pk, 1,0);
			else if (functionName.equals("GetMetaData"))
				writeHeader((byte) 70, pk, 2,0);
			else if (functionName.equals("CompareTimestamp"))
				writeHeader((byte) 70, pk, 3,0);
			else if (functionName.equals("LoadClass"))
				writeHeader((byte) 70, pk, 4,0);
			else if (functionName.equals("Compile"))
				writeHeader((byte) 70, pk, 5,0);
			else if (functionName.equals("DeleteClass"))
				writeHeader((byte) 70, pk, 6,0);
			else if (functionName.equals("DeleteObject"))
				writeHeader((byte) 70, pk, 7,0);
			else if (functionName.equals("UpdateObject"))
				writeHeader((byte) 70, pk, 8,0);
			else if (functionName.equals("DeleteExtent"))
				writeHeader((byte) 70, pk, 9,0);
			else if (functionName.equals("IsExtentEmpty"))
				writeHeader((byte) 70, pk, 10,0);
			else if (functionName.equals("CleanUpExtent"))
				writeHeader((byte) 70, pk, 11,0);
			else if (functionName.equals("StartIndexing"))
				writeHeader((byte) 70, pk, 12,0);
			else if (functionName.equals("StopIndexing"))
				writeHeader((byte) 70, pk, 13,0);
			else if (functionName.equals("WaitForIndexing"))
				writeHeader((byte) 70, pk, 14,0);
			else if (functionName.equals("InsertObjectNoId")) {
				writeHeader((byte) 70, pk, 15,0);
				try {
					byte[] answer = jdbcConnection.xepCallReturn(buffer, pk);
					return asObject(event, answer);
				} catch (Exception ex) {
					throw new XEPException(ex);
				}
			} else if (functionName.equals("InsertObject"))
				writeHeader((byte) 70, pk, 16,0);
			else if (functionName.equals("GetGlobalName"))
				writeHeader((byte) 70, pk, 17,0);
			else
				throw new RuntimeException("Unknown XEP function.");
			try {
				byte[] answer = jdbcConnection.xepCallReturn(buffer, pk);
				return asString(event, answer);
			} catch (Exception ex) {
				throw new XEPException(ex);
			}
		}
	}

	public static Object remoteClassMethod(CacheConnection jdbcConnection,EventPersister event, String persistentClass,
			String methodName, Object[] parameters) {

		synchronized(buffer)
		{
			int pk = writeParameters(event, persistentClass, methodName, parameters);

			writeHeader((byte) 77, pk, 3,0);
			try {
				byte[] answer = jdbcConnection.xepCallReturn(buffer, pk);
				return asObject(event, answer);
			} catch (Exception ex) {
				// Only the message is kept, not the original exception as its cause.
				throw new XEPException(ex.getMessage());
			}
		}
	}

	public static void remoteVoidClassMethod(CacheConnection jdbcConnection,EventPersister event, String persistentClass,
			String methodName, Object[] parameters) {
		synchronized(buffer)
		{
			int pk = writeParameters(event, persistentClass, methodName, parameters);

			writeHeader((byte) 77, pk, 2,0);
			try {
				jdbcConnection.xepCallReturn(buffer, pk);
			} catch (Exception ex) {
				throw new XEPException(ex);
			}
		}
	}

	public static byte[] remoteBytesFunction(CacheConnection jdbcConnection,EventPersister event, String persistentClass,
			String functionName, Object[] parameters) {
		synchronized(buffer)
		{
			int pk = writeParameters(event, persistentClass, functionName, parameters);

			writeHeader((byte) 77, pk, 4,0);
			try {
				return jdbcConnection.xepCallReturn(buffer, pk);
			} catch (Exception ex) {
				throw new XEPException(ex);
			}
		}
	}

	public static byte[] remoteBytesClassMethod(CacheConnection jdbcConnection,EventPersister event, String persistentClass,
			String methodName, Object[] parameters) {
		synchronized(buffer)
		{
			int pk = writeParameters(event, persistentClass, methodName, parameters);

			writeHeader((byte) 77, pk, 5,0);
			try {
				return jdbcConnection.xepCallReturn(buffer, pk);
			} catch (Exception ex) {
				throw new XEPException(ex.getMessage());
			}
		}
	}

	public static VList remoteListFunction(CacheConnection jdbcConnection,EventPersister event, String persistentClass,
			String functionName, Object[] parameters) {
		synchronized(buffer)
		{
			int pk = writeParameters(event, persistentClass, functionName, parameters);

			writeHeader((byte) 77, pk, 4,0);
			try {
				byte[] answer = jdbcConnection.xepCallReturn(buffer, pk);
				return asVList(event, answer);
			} catch (Exception ex) {
				throw new XEPException(ex);
			}
		}
	}

	public static VList remoteListClassMethod(CacheConnection jdbcConnection,EventPersister event, String persistentClass,
			String methodName, Object[] parameters) {
		synchronized(buffer)
		{
			int pk = writeParameters(event, persistentClass, methodName, parameters);

			writeHeader((byte) 77, pk, 5,0);
			try {
				byte[] answer = jdbcConnection.xepCallReturn(buffer, pk);
				return asVList(event, answer);
			} catch (Exception ex) {
				throw new XEPException(ex.getMessage());
			}
		}
	}


	/**
	 * Fills the separate header array, not buffer, and only remoteBulkStore uses it, since that
	 * caller supplies its own data buffer. The argument order differs from the public overload:
	 * totallength goes to bytes 0-3, opttype to bytes 4-7 and count to bytes 8-11.
	 */
	private static void writeHeader(int totallength, byte action, int count, int opttype)
	{
		header[0] = (byte) totallength;
		header[1] = (byte) (totallength >> 8);
		header[2] = (byte) (totallength >> 16);
		header[3] = (byte) (totallength >> 24);

		header[4] = (byte)opttype;
		header[5] = (byte)(opttype >> 8);
		header[6] = (byte)(opttype >> 16);
		header[7] = (byte)(opttype >> 24);

		header[8] = (byte)count;
		header[9] = (byte)(count >> 8);
		header[10] = (byte)(count >> 16);
		header[11] = (byte)(count >> 24);


		header[12] = (byte) 'X'; //the XEP token will be in this byte
		header[13] = action; //when this byte is set the other binder will know which function to use
	}
	
	/**
	 * Sends a prepared buffer of objects in a single bulk store call, holding the class lock (as
	 * initBuffer does) while the shared header is written and sent.
	 * @param jdbcConnection
	 * @param buffer
	 * @param count
	 * @param totallength
	 * @param opttype
	 * @return an array of count ids, not filled in.
	 */
	public static synchronized long[] remoteBulkStore(CacheConnection jdbcConnection,byte[] buffer,int count,int totallength,int opttype)
	{
		try {
			Util.writeHeader(totallength, (byte) 71, count, opttype);
			
			OutStream outStream = (OutStream) jdbcConnection.getOutMessage();
			outStream.writeHeaderAndSend(header, buffer, totallength);
			
			InStream in = (InStream) jdbcConnection.getInMessage();
			// The response status is read directly from the stream, and any nonzero value becomes
			// an exception.
			int error = in.readHeaderXEP(false);
			if (error != 0)
				throw new XEPException("Error in bulk store");
			buffer[12] = (byte) 'X';
			// The returned ids are all zero, because this path reads no ids from the response.
			long[] oids = new long[count];//list of the oids
			return oids;

		} catch (Exception ex) {
			throw new XEPException(ex);
		}
		
	}
	

	public static long[] bulkRemoteStore(CacheConnection jdbcConnection, EventPersister event, byte[] classnamebytes, List<byte[]> objects)
	{
		int count = objects.size();
		int classnameLen = classnamebytes.length;
		synchronized(buffer)
		{
			System.arraycopy(classnamebytes, 0, buffer, 14, classnameLen);
			int p = 14 + classnameLen;
			for (int i = 0;i < count; i++)
			{
				byte[] bytearray = objects.get(i);
				int len = bytearray.length;
				// Each object goes out as a 4-byte little-endian length followed by its bytes, so
				// the receiver can split the records.
				VList.write4ByteInt(buffer, p, len); //write the length
				System.arraycopy(bytearray, 0, buffer, p + 4, len);
				p = p + 4 + len;

			}
			Util.writeHeader((byte) 66, p - 14, classnameLen, count);
			try {
				byte[] answer = jdbcConnection.xepCallReturn(buffer, p - 14);
				VList l = event.getList(answer);//returns the oid range
				long start = l.getLong();
				long end = l.getLong();
				// The server answers with the first and the last id, and the range must hold
				// exactly the number of objects sent.
				if (end-start+1 != count)
					throw new XEPException("Error storing data.");

				long[] oids = new long[count];//list of the oids
				oids[0] = start;
				if (count == 1)
					return oids;
				oids[count - 1] = end;

				for (int i=1;i < count - 1; i++)
					oids[i] = start + i;
				return oids;
			} catch (Exception ex) {
				throw new XEPException(ex);
			}
		}
	}

	public static long remoteSetBinaryStream(CacheConnection jdbcConnection, EventPersister event, String globalname, byte[] bytes)//return the oid
	{
		globalname = "^" + globalname;
		int bytesLength = bytes.length;
		byte[] globalnamebytes = globalname.getBytes();

		int globalnamebytesLength = globalnamebytes.length;

		int dataLength = bytesLength + globalnamebytesLength;

		synchronized(buffer)
		{
			System.arraycopy(globalnamebytes, 0, buffer, 14, globalnamebytesLength);
			Util.writeHeader((byte) 78, dataLength, globalnamebytesLength, bytesLength);
			try {
				// The stream bytes are never copied into the shared buffer. Only the header and
				// the "^" name (globalnamebytesLength + 14 bytes) come from it, while the header's
				// length field still counts the stream bytes.
				byte[] answer = jdbcConnection.xepSendBytes(buffer, globalnamebytesLength + 14, bytes, bytesLength);
				return (Long) asObject(event,answer);
			} catch (Exception ex) {
				throw new XEPException(ex);
			}
		}
	}

	public static byte[] remoteGetBinaryStream(CacheConnection jdbcConnection, EventPersister event,String globalname, long oid)
	{
		// The payload is a list of the oid, the stream class name and the "^"-prefixed global
		// name.
		byte[] oidbytes = stitchOID(event,globalname,oid,true);
		int oidLen = oidbytes.length;

		synchronized(buffer)
		{
			Util.writeHeader((byte) 81, oidLen, oidLen, 0);

			System.arraycopy(oidbytes, 0, buffer, 14,	oidLen);

			try {
				return jdbcConnection.xepCallReturn(buffer, oidLen);
			} catch (Exception ex) {
				throw new XEPException(ex.getMessage());
			}
		}
	}

	public static long remoteSetCharacterStream(CacheConnection jdbcConnection, EventPersister event, String globalname, String chars)//return the oid
	{
		// This uses the platform default charset, as does new String(answer) in
		// remoteGetCharacterStream. Both ends must use the same default for text to round-trip.
		byte[] bytes = chars.getBytes();
		int bytesLength = bytes.length;
		globalname = "^" + globalname;
		byte[] globalnamebytes = globalname.getBytes();

		int globalnamebytesLength = globalnamebytes.length;

		int dataLength = bytesLength + globalnamebytesLength;

		synchronized(buffer)
		{
			System.arraycopy(globalnamebytes, 0, buffer, 14, globalnamebytesLength);
			System.arraycopy(bytes, 0, buffer, globalnamebytesLength + 14, bytesLength);
			Util.writeHeader((byte) 85, dataLength, globalnamebytesLength,
					bytesLength);
			try {
				byte[] answer = jdbcConnection.xepCallReturn(buffer, dataLength);
				return (Long) asObject(event,answer);
			} catch (Exception ex) {
				throw new XEPException(ex);
			}
		}
	}

	public static String remoteGetCharacterStream(CacheConnection jdbcConnection, EventPersister event,String globalname, long oid)
	{
		byte[] oidbytes = stitchOID(event,globalname,oid,false);
		int oidLen = oidbytes.length;

		synchronized(buffer)
		{
			Util.writeHeader((byte) 86, oidLen, oidLen, 0);

			System.arraycopy(oidbytes, 0, buffer, 14,	oidLen);

			try {
				byte[] answer = jdbcConnection.xepCallReturn(buffer, oidLen);
				return new String(answer);
			} catch (Exception ex) {
				throw new XEPException(ex.getMessage());
			}
		}
	}

	public static void callApiXEP(EventPersister event, String className, Object... parameters)
	{

		String error = (String) event.callFunction(className, "%apiXEP", parameters);
		// Both null and "" mean success. Any other text is the server's error message.
		if (error != null && !error.equals(""))
			throw new XEPException(error);
	}

	// the class text is sent in chunks of 30000 characters
	static void loadClass(EventPersister event, String classText )
	{
		// Always sent as five slots of up to 30000 chars each, with empty strings filling the
		// unused ones. Example: 70000 chars go as 30000, 30000, 10000, "", "". Text of 150000
		// chars or more is rejected.
		if (classText.length()<30000)
			callApiXEP(event, "LoadClass", classText, "", "", "", "" );
		else if (classText.length()<60000)
			callApiXEP(event, "LoadClass", classText.substring(0, 30000), classText.substring(30000), "", "", "" );
		else if (classText.length()<90000)
			callApiXEP(event, "LoadClass", classText.substring(0, 30000), classText.substring(30000, 60000), classText.substring(60000), "", "" );
		else if (classText.length()<120000)
			callApiXEP(event, "LoadClass", classText.substring(0, 30000), classText.substring(30000, 60000), classText.substring(60000, 90000), classText.substring(90000), "" );
		else if (classText.length()<150000)
			callApiXEP(event, "LoadClass", classText.substring(0, 30000), classText.substring(30000, 60000), classText.substring(60000, 90000), classText.substring(90000, 120000), classText.substring(120000) );
		else
			throw new XEPException("Class text too long.");
	}

	private static void write4ByteInt(int p, int len)
	{
		buffer[p] = (byte) len;
		buffer[p + 1] = (byte) (len >> 8);
		buffer[p + 2] = (byte) (len >> 16);
		buffer[p + 3] = (byte) (len >> 24);
	}


	/**
	 * Calls whose first argument is a byte resolve here, because an int first argument cannot
	 * narrow to byte. Example: dataLength 300 gives bytes 2C 01 00 00 at offsets 0-3.
	 */
	public static void writeHeader(byte command,int dataLength,int cacheclassLength,int p8)
	{
		buffer[12] = (byte) 'X';
		buffer[13] = command; //let the other side know which command this is

		write4ByteInt(0,dataLength);
		write4ByteInt(4,cacheclassLength);
		write4ByteInt(8,p8);
		
	}


	/**
	 * Swaps the two empty forms: an empty string from the server becomes null, and a missing
	 * string becomes "". Callers such as remoteUpdate and callApiXEP treat null as success.
	 */
	private static String asString(EventPersister event, byte[] bytes) {
		VList l = event.getList(bytes);

		String str = l.getString();
		event.recycleList(l);
		if (str == null)
			return "";
		if (str.equals(""))
			return null;
		else
			return str;
	}

	/**
	 * Applies the same swap as asString, for any object type.
	 */
	private static Object asObject(EventPersister event, byte[] bytes)
	{
		VList l = event.getList(bytes);

		Object str = l.getObject();
		event.recycleList(l);
		if (str == null)
			return "";
		if (str.equals(""))
			return null;
		else
			return str;
	}

	private static long asLong(EventPersister event, byte[] bytes) {
		VList l = event.getList(bytes);

		long id = l.getLong();
		event.recycleList(l);
		return id;
	}
	
	private static VList asVList(EventPersister event, byte[] bytes) {
		VList l = event.getList(bytes); //not recycled here; the caller recycles the list once it is no longer used
		return l;
	}



	/**
	 * Copies the list into the shared buffer at offset 14, so callers must already hold the lock
	 * on buffer.
	 */
	static int writeParameters(EventPersister event, String persistentClass, String functionName, Object[] parameters) {
		VList l = event.getList();

		l.append(persistentClass);
		l.append(functionName);

		return marshalParameters(l,parameters,event);
	}

	public static int writeParameters(EventPersister event, String functionName, Object[] parameters) {
		VList l = event.getList();

		l.append(functionName);
        return marshalParameters(l, parameters, event);
	}


	private static int writeParameters(EventPersister event, Object[] parameters) {
		VList l = event.getList();
		return marshalParameters(l,parameters,event);
	}

	/**
	 * Write parameters to the buffer (with marshalling)
	 *
	 * @param l         is the VList to append to
	 * @param pData     is the array of parameters
	 * @param event     is the persister that recycles the list
	 * @return the length of the written data
	 */
	private static int marshalParameters(VList l, Object[] pData, EventPersister event) {


		List<Object> lParams = checkParameters(pData); //check parameter works out null values
		l.append(lParams.size());

		for (int i = 0; i < lParams.size(); i++) {
			l.append(lParams.get(i));
		}
		// Counts only the payload, not the 14-byte header. Callers pass this value as the data
		// length.
		int len = l.getLength();
		l.copyData(buffer,14);
		event.recycleList(l);
		return len;
	}

	/**
	 * Check the list of parameters, drop trailing null arguments
	 * and pass empty strings as null
	 *
	 * @param  pData    is the array of arguments
	 * @return Java List object with correct length
	 */
	private static List<Object> checkParameters(Object[] pData) {

		// Example: {"a", "", null, null} becomes ["a", null] with size 2, while {null, "b"}
		// throws.
		List<Object> lParams = new ArrayList<Object>();
		if (pData == null)
			return lParams;

		for (int i = 0; i < pData.length; i++) {

			// The first null ends the arguments. Every later argument must also be null, and all
			// of them are dropped.
			if (pData[i] == null) {
				for (int j = i + 1; j < pData.length; j++) {
					if (pData[j] != null) {
						throw new XEPException("Cannot pass a non-null argument to the right of a null argument.");
					}
				}
			} else if (pData[i] instanceof String && ((String) pData[i]).equals("")) {
				lParams.add(null);
			} else {
				lParams.add(pData[i]);
			}
		}
		return lParams;
	}

	/**
	 * @param globalname
	 * @param oid   long Cache OID
	 * @param binary boolean for stream type required
	 * @return byte array containing Object ID 
	 */
	private static byte[] stitchOID(EventPersister event, String globalname,long oid,boolean binary)
	{
		VList l2 = event.getList();
		l2.append(oid);
		if (binary)
			l2.append("%Stream.GlobalBinary");
		else
			l2.append("%Stream.GlobalCharacter");
		l2.append("^" + globalname);
		byte[] oidbytes = l2.copyData();
		event.recycleList(l2);
		return oidbytes;
	}


	/**
	 * Writes value little-endian at i and returns the next free offset. For example,
	 * set4ByteInt(5, 14) writes 05 00 00 00 at offsets 14-17 and returns 18.
	 */
	public static int set4ByteInt(int value,int i)
	{
		buffer[i] = (byte) value;
		buffer[i + 1] = (byte) (value >> 8);
		buffer[i + 2] = (byte) (value >> 16);
		buffer[i + 3] = (byte) (value >> 24);
		return i+4;
	}


	Class getImplementationClass(EventPersister event,Class clazz, Class interf)
	{
		InterfaceResolver ir = event.getInterfaceResolver();
		// Without a configured resolver there is no implementation class, and null is returned.
		if (ir == null)
			return null;
				
		return ir.getImplementationClass(clazz,null,interf);
	}
}
