/*
 * Bridges the program's generic database connection to an InterSystems Caché database, retrying
 * the connection up to five times and keeping one live Database handle. Text that starts with
 * "&sql " runs as SQL or, after "query ", as a named class query; any other text is read as a
 * class and method call run through a CacheConnector and copied into map-based rows. Each public
 * operation first calls clear(), which closes the query and JDBC result set held in shared fields,
 * so a result must be read before the next call on the same connection. Failures come back as
 * null, -1 or a negative code, with the message stored as "(code)text".
 */
package br.com.prisara.database;

import br.com.prisara.database.impl.ResultSetNoSql;
import br.com.prisara.database.impl.ResultSetSql;
import br.com.prisara.util.ErrorLog;
import br.com.prisara.util.StringA;

import com.selberix.objects.CacheDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheQuery;
import com.selberix.objects.Database;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConnectionCacheFactory extends DatabaseConnection implements CacheFactoryInterface {

	/**
	 * Single live handle; null means not connected, and close() sets it back to null so connect()
	 * can open a new one.
	 */
	private Database database;
	/**
	 * The query and result set behind the latest SQL result; clear() closes both, so they live
	 * only until the next operation.
	 */
	private CacheQuery cachequery;
	private java.sql.ResultSet resultset;

	public ConnectionCacheFactory() {
		// Built with the type "CACHEFACTORY" and an empty alias, user and password.
		super("CACHEFACTORY", "", "", "");
	}

	public ConnectionCacheFactory(String type, String alias, String user, String pass) {
		super(type, alias, user, pass);
		setMaxRows(0);
	}

	public DatabaseConnection cloneMe() {
		// Copies the credentials, then load(this) brings over the rest of this connection's state.
		ConnectionCacheFactory db = new ConnectionCacheFactory(getType(), getAlias(), getUser(), getPass() );
		db.load(this);
		return db;
	}

	public int connect() {
		// Only the alias part before any '?' goes into the JDBC-style target.
		String target = "jdbc:Cache:" + StringA.piece( getAlias(), "?", 1 );
		int cont = 0;
		// Up to five attempts with a 500 ms pause before each retry. When a handle is already
		// held, the loop does not run and the result is 0.
		while ( database == null && cont < 5 ) {
			if ( cont > 0 ) {
				try {
					Thread.sleep(500);
				}
				catch ( InterruptedException e2 ) {
				}
			}
			try {
				database = CacheDatabase.getDatabase( target, getUser(), getPass() );
				// The return only runs after getDatabase succeeds, so onConnect() fires once per
				// successful attempt.
				onConnect();
				return 1;
			}
			catch ( Exception err ) {
				cont++;
				ErrorLog log = getErrorLog();
				// log only the last failed attempt
				if ( log != null && cont == 5 ) {
					log.write( getClass().getName() , "Connect", err );
				}
			}
		}
		return 0;
	}

	public boolean isPooled() {
		return true;
	}

	public boolean isSql() {
		return true;
	}

	public String getVersion() {
		// Fixed string, not read from the server.
		return "2010.2";
	}

	public boolean isConnected() {
		if ( database != null ) {
			return true;
		}
		return false;
	}

	public ResultSet execute(String code, String[] params) {
		return execute(code, params, 0);
	}

	public ResultSet execute(String code, String[] params, int maxsize) {

		// Closes the previous call's result set before this call can replace it.
		clear();
		if ( database == null ) {
			setErrorMessage( "(-1)Null Connection" );
			return null;
		}
		// The prefix check trims and lowercases, so " &SQL select..." is treated as SQL too.
		if ( code.toLowerCase().trim().startsWith( "&sql " ) ) {
			String sql = StringA.piece( code, "&sql ", 2, 0, false );
			ResultSetSql resp = new ResultSetSql( this );
			boolean ok = false;
			// "query Class.Name(...)" runs a named class query with params. Any other SQL runs as
			// plain text, and params are not used.
			if ( sql.toLowerCase().trim().startsWith( "query " ) ) {
				ok = executeQuery( sql, params );
			}
			else {
				ok = executeSQL( sql );
			}
			if ( ok ) {
				// The wrapper shares this.resultset, which the next clear() closes.
				resp.setResultSet( this.resultset );
				return resp;
			}
			return null;
		}
		return executeCacheFactoryObject( code, params, maxsize );
	}

	private ResultSet executeCacheFactoryObject(String code, String[] params, int maxsize) {

		CacheConnector cacon = null;
		CacheResultSet caconResp = null;
		String classname = "";
		String method = "";
		try {
			CacheConnector.checkAllFieldsValid( database );
			cacon = new CacheConnector( database );
			code = StringA.changeChars( code, "\r\n", "  " );
			prepareSelectByObject(cacon, code, params);
			classname = cacon.getClassName();
			method = cacon.getMethod();
			ResultSetNoSql resp = new ResultSetNoSql();
			
			// A maxsize of 0 comes through from the two-argument execute.
			cacon.select(new Integer(maxsize));
			Map headersMap = new HashMap();
			List mapList = new ArrayList();
			caconResp = cacon.getCacheResultSet();
			int cnt = 0;
			List headers = caconResp.getHeaders();
			Iterator it = headers.iterator();
			while ( it.hasNext() ) {
				cnt++;
				String header = (String) it.next();
				// Headers are stored both ways: for ["Name","Age"] the map holds "1"→"Name",
				// "NAME"→"1", "2"→"Age" and "AGE"→"2".
				headersMap.put( cnt + "", header.trim() );
				headersMap.put( header.toUpperCase().trim(), cnt + "" );
			}
			resp.setHeadersNoSQL( headersMap );
			List rows = caconResp.getCacheRows();
			it = rows.iterator();
			cnt = 0;
			while ( it.hasNext() ) {
				cnt++;
				CacheRow row = (CacheRow) it.next();
				List fields = row.getFields();
				Iterator it2 = fields.iterator();
				int cnt2 = 0;
				Map aux = new HashMap();
				while ( it2.hasNext() ) {
					cnt2++;
					String value = (String) it2.next();
					// A null field becomes "", so callers never see null values.
					if ( value == null ) {
						value = "";
					}
					// Each row is keyed by position and by lowercase header name. The row ["Ann",
					// null] becomes "1"→"Ann", "name"→"Ann", "2"→"" and "age"→"".
					aux.put( cnt2 + "", value );
					String hname = (String) headersMap.get( cnt2 + "" );
					if ( hname != null && !hname.equals( "" ) ) {
						aux.put( hname.trim().toLowerCase(), value );
					}
				}
				try {
					// Each row's server object is closed as soon as it is copied. A close failure
					// is ignored so the remaining rows are still read.
					database.closeObject( row.getOref() );
				}
				catch ( Exception ex ) {
				}
				mapList.add( aux );
			}
			resp.setRowsNoSQL( (Map[]) mapList.toArray( new Map[0] ) );
			return resp;
		}
		catch ( CacheException ex ) {
			setValid( false );
			int excode = ex.getCode();
			// Code 0 carries no server code, so the class and method are added to the message. Any
			// other code goes through ObjectError.
			if ( excode == 0 ) {
				setErrorMessage( "(-1)" + ex.getMessage() + "<->class:" + classname + ",method:" + method );
				return null;
			}
			ObjectError( ex );
			return null;
		}
		finally {
			// Closed in two separate try blocks, so a failure closing the result does not keep the
			// connector open.
			try {
				if ( caconResp != null ) {
					database.closeObject( caconResp.getOref() );
				}
			}
			catch ( Exception ex2 ) {
			}
			try {
				if ( cacon != null ) {
					database.closeObject( cacon.getOref() );
				}
			}
			catch ( Exception ex2 ) {
			}
		}
	}

	private void prepareSelectByObject(CacheConnector cacon, String code, String[] params) throws CacheException
	{
		// The name is taken before the first '(' with '_' changed to '.', so "Pkg_Cls_Run(x)" is
		// treated like "Pkg.Cls.Run". The last dot splits class from method.
		String fullname = StringA.piece( code, "(", 1 ).trim();
		fullname = StringA.changeChars( fullname, "_", "." );
		int last = fullname.lastIndexOf( "." );
		// With no dot, the split point is set to the length, so the whole name goes to the class
		// side.
		if ( last == -1 ) {
			last = fullname.length();
		}
		String classname = StringA.mid( fullname, 0, last - 1 );
		String method = StringA.mid( fullname, last + 1, fullname.length() );
		cacon.setClassName( classname );
		cacon.setMethod( method );
		// A null params array counts as no arguments.
		if ( params == null ) {
			params = new String[0];
		}
		List arr = cacon.getParams();
		for ( int i = 0; i < params.length; i++ ) {
			arr.add( params[i] );
		}
	}

	public int executeUpdate(String query, String[] params) {
		clear();
		int resp = -1;
		if ( database == null ) {
			setErrorMessage( "(-1)Null Connection" );
			return -1;
		}
		// Only the "&sql " form runs as a plain update statement. Any other text is treated as a
		// class method call through executeUpdateCacheFactoryObject.
		if ( query.toLowerCase().trim().startsWith( "&sql " ) ) {
			Statement stmt = null;
			try {
				String sql = StringA.piece( query, "&sql ", 2, 0, false );
				stmt = database.createStatement();
				resp = stmt.executeUpdate( sql );
			}
			catch ( CacheException ex ) {
				setValid( false );
				// Caché errors are wrapped as SQLException so they get the same message and code
				// parsing as SQL errors.
				return SqlError( new SQLException( ex.getMessage() ) );
			}
			catch ( SQLException err ) {
				setValid( false );
				resp = SqlError( err );
			}
			finally {
				try {
					if ( stmt != null ) {
						stmt.close();
					}
				}
				catch ( SQLException e ) {
				}
			}
			return resp;
		}
		return executeUpdateCacheFactoryObject( query, params );
	}

	public int executeUpdate(InputStream in, String query) {
		clear();
		int resp = -1;
		if ( database == null ) {
			setErrorMessage( "(-1)Null Connection" );
			return -1;
		}
		if ( query.toLowerCase().trim().startsWith( "&sql " ) ) {
			PreparedStatement stmt = null;
			try {
				String sql = StringA.piece( query, "&sql ", 2, 0, false );
				stmt = database.prepareStatement( sql );
				// The stream's whole content is bound to the first '?', so the statement needs
				// exactly that placeholder.
				stmt.setBinaryStream( 1, new ByteArrayInputStream( in.readAllBytes() ) );
				resp = stmt.executeUpdate();
			}
			catch ( CacheException ex ) {
				setValid( false );
				return SqlError( new SQLException( ex.getMessage() ) );
			}
			catch ( SQLException err ) {
				setValid( false );
				resp = SqlError( err );
			}
			catch ( IOException err ) {
				// An I/O failure leaves resp at -1 and does not mark the connection invalid,
				// unlike the SQL errors above.
				setErrorMessage( "(-1)" + err.getMessage() );
			}
			catch ( ArrayIndexOutOfBoundsException err ) {
				setErrorMessage( "(-12)SQL must have ? and not have ' or \"" );
			}
			finally {
				try {
					if ( stmt != null ) {
						stmt.close();
					}
				}
				catch ( SQLException e ) {
				}
			}
			return resp;
		}
		// Streams can only be stored through SQL, so text without "&sql " is rejected with -3.
		setErrorMessage( "(-3)" + "Missing &sql. Not relational statement" );
		return -3;
	}

	private int executeUpdateCacheFactoryObject(String code, String[] params) {

		CacheConnector cacon = null;
		String classname = "";
		String method = "";
		try {
			CacheConnector.checkAllFieldsValid( database );
			cacon = new CacheConnector( database );
			code = StringA.changeChars( code, "\r\n", "  " );
			// Same name parsing as prepareSelectByObject, but it runs cacon.update() instead of
			// select.
			String fullname = StringA.piece( code, "(", 1 ).trim();
			fullname = StringA.changeChars( fullname, "_", "." );
			int last = fullname.lastIndexOf( "." );
			if ( last == -1 ) {
				last = fullname.length();
			}
			classname = StringA.mid( fullname, 0, last - 1 );
			method = StringA.mid( fullname, last + 1, fullname.length() );
			cacon.setClassName( classname );
			cacon.setMethod( method );
			if ( params == null ) {
				params = new String[0];
			}
			List arr = cacon.getParams();
			for ( int i = 0; i < params.length; i++ ) {
				arr.add( params[i] );
			}
			cacon.update();
		}
		catch ( CacheException ex ) {
			setValid( false );
			int excode = ex.getCode();
			if ( excode == 0 ) {
				setErrorMessage( "(-1)" + ex.getMessage() + "<->class:" + classname + ",method:" + method );
				return -1;
			}
			return ObjectError( ex );
		}
		finally {
			try {
				if ( cacon != null ) {
					database.closeObject( cacon.getOref() );
				}
			}
			catch ( Exception ex2 ) {
			}

		}
		// 0 means success. The error paths above return -1 or the negative ObjectError code.
		return 0;
	}

	public String[] listMetas() {
		clear();
		// "TABLE" is the only metadata kind offered, and listMeta(String[]) answers only that
		// kind.
		String[] table = new String[ 1 ];
		table[0] = "TABLE";
		return table;
	}

	public ResultSet listMeta(String meta) {
		if ( meta == null ) {
			// A null name becomes "" and so gives an empty result.
			meta = "";
		}
		String[] metalist = new String[1];
		metalist[0] = meta;
		return listMeta( metalist );
	}


	public ResultSet listMeta(String[] metalist) {

		clear();
		ResultSetNoSql resp = new ResultSetNoSql();
		// For any kind other than "TABLE", the empty result made above is returned unchanged.
		if ( metalist.length >= 1 && metalist[0].equals( "TABLE" ) ) {
			if ( database == null ) {
				setErrorMessage( "(-1)Null Connection" );
				return null;
			}
			Map headersMap = new HashMap();
			// Class names go in column "3", so the "TABLE" header points to "3" and each row
			// stores its name under the key "3".
			headersMap.put( "TABLE", "3" );
			String[] classes = showClasses();
			List mapList = new ArrayList();
			for ( int i = 0; i < classes.length; i++ ) {
				Map aux = new HashMap();
				mapList.add( aux );
				aux.put( "3", classes[i] );
			}
			resp.setHeadersNoSQL( headersMap );
			resp.setRowsNoSQL( (Map[]) mapList.toArray( new Map[0] ) );
			return resp;
		}
		return resp;
	}

	public ResultSet listMetaStruct(String table) {
		clear();
		ResultSetNoSql resp = new ResultSetNoSql();
		if ( !isConnected() ) {
			return resp;
		}
		CacheQuery cq = null;
		java.sql.ResultSet rs = null;
		try {
			// Runs "select * from" the given table and reads only the result metadata. The table
			// name is joined straight into the SQL.
			cq = new CacheQuery( database, "select * from " + table );
			rs = cq.execute();
			if ( rs == null ) {
				return resp;
			}
			ResultSetMetaData meta = rs.getMetaData();
			if ( meta == null ) {
				return resp;
			}
			Map headersMap = new HashMap();
			// Column names go under key "4" and type names under key "6", matching these header
			// positions.
			headersMap.put( "NAME", "4" );
			headersMap.put( "TYPE", "6" );
			List mapList = new ArrayList();
			// JDBC columns start at 1, so i + 1 is used while i runs from 0.
			for ( int i = 0; i < meta.getColumnCount(); i++ ) {
				Map aux = new HashMap();
				aux.put( "4", meta.getColumnName( i + 1 ) );
				aux.put( "6", meta.getColumnTypeName( i + 1 ) );
				mapList.add( aux );
			}
			rs.close();
			resp.setHeadersNoSQL( headersMap );
			resp.setRowsNoSQL( (Map[]) mapList.toArray( new Map[0] ) );
		}
		catch ( CacheException e ) {
			// On error the message is set, and the empty or partly filled resp is still returned.
			SqlError( new SQLException( e.getMessage() ) );
		}
		catch ( SQLException err ) {
			SqlError( err );
		}
		finally {
			try {
				if ( cq != null ) {
					cq.close();
				}
			}
			catch ( CacheException e ) {
			}
			try {
				if ( rs != null ) {
					rs.close();
				}
			}
			catch ( SQLException e ) {
			}
		}
		return resp;
	}

	public Map getDataTypes() {
		Map resp = new HashMap();
		// 12 is the java.sql.Types value for VARCHAR.
		resp.put( "VARCHAR", "12" );
		return resp;
	}

	private String[] showClasses() {

		List resp = new ArrayList();
		if ( database != null ) {
			CacheConnector cacon = null;
			try {
				CacheConnector.checkAllFieldsValid( database );
				cacon = new CacheConnector( database );
				cacon.showclasses();
				List list = cacon.getAllClasses();
				Iterator it = list.iterator();
				while ( it.hasNext() ) {
					String value = (String) it.next();
					int qnt = StringA.count( value, '.' );
					// In names with more than one dot, the dots before the last one become '_'.
					// This is the reverse of the '_' to '.' step used when a call is parsed, so
					// the last dot still separates the parts.
					if ( qnt > 1 ) {
						for ( int i = 1; i <= qnt; i++ ) {
							int dot = value.lastIndexOf( "." );
							String p1 = StringA.mid( value, 0, dot - 1 );
							String p2 = StringA.mid( value, dot + 1, value.length() );
							value = StringA.change( p1, ".", "_" ) + "." + p2;
						}
					}
					resp.add( value  );
				}
				database.closeObject( cacon.getOref() );
			}
			catch ( CacheException ex ) {
				// Any Caché error drops the names gathered so far and returns an empty array.
				resp = new ArrayList();
				try {
					if ( cacon != null ) {
						database.closeObject( cacon.getOref() );
					}
				}
				catch ( CacheException e ) {
				}
			}
		}
		return (String[]) resp.toArray( new String[0] );
	}

	/**
	 * Commit, rollback and autocommit do nothing here; each statement is left to the server.
	 */
	public void commit() {
	}

	public void rollback() {
	}

	public void autocommit(boolean status) {
	}

	public void clear() {
		// Clears the last error message, so each operation reports only its own error.
		setErrorMessage( "" );
		try {
			if ( resultset != null ) {
				resultset.close();
			}
		}
		catch ( SQLException e ) {
		}
		resultset = null;
		try {
			if ( cachequery != null ) {
				cachequery.close();
			}
		}
		catch ( CacheException e ) {
		}
		cachequery = null;
	}

	public void close() {
		// A connection with a parent hands closing to the parent and keeps its own handle.
		if ( getParent() != null ) {
			getParent().close();
		}
		else {
			clear();
			try {
				if ( database != null ) {
					database.close();
					onClose();
				}
			}
			catch ( Exception err ) {
				err.printStackTrace( System.out);
			}
			database = null;
		}
	}


	private boolean executeQuery(String query, String[] params) {
		try {
			query = StringA.changeChars( query, "\r\n", "  " );
			// Example: "query Sample_Person.ByName(?)" gives the class "Sample.Person" and the
			// query "ByName". Without a dot the query name is "".
			String fullname = StringA.piece( query, "query ", 2, 0, false );
			int par = fullname.indexOf( "(" );
			if ( par == -1 ) {
				par = fullname.length();
			}
			String classmethod = fullname.substring( 0, par ).trim();
			classmethod = StringA.changeChars( classmethod, "_", "." );
			int dot = classmethod.lastIndexOf( "." );
			if ( dot == -1 ) {
				dot = classmethod.length();
			}
			String clName = classmethod.substring( 0, dot );
			String queryName = "";
			if ( dot < classmethod.length() ) {
				queryName = classmethod.substring( dot + 1, classmethod.length() );
			}
			cachequery = new CacheQuery( database, clName, queryName );
			// The result set and query are kept in the fields for the returned ResultSetSql, and
			// clear() closes them later.
			resultset = cachequery.execute( params );
			return true;
		}
		catch ( CacheException ex ) {
			setValid( false );
			SqlError( new SQLException( ex.getMessage() ) );
		}
		return false;
	}

	private boolean executeSQL(String sql) {
		// Clears again, although execute() already called clear() before this.
		clear();
		try {
			cachequery = new CacheQuery( database, sql );
			resultset = cachequery.execute();
			return true;
		}
		catch ( CacheException ex ) {
			setValid( false );
			SqlError( new SQLException( ex.getMessage() ) );
		}
		return false;
	}

	private int ObjectError(CacheException err) {
		String msg = err.getMessage();
		// The text after the first ':' becomes the message, or the whole message if nothing
		// follows.
		String strmsg = StringA.piece( msg, ":", 2, 0 ).trim();
		if ( strmsg.equals( "" ) ) {
			strmsg = msg.trim();
		}
		int code = err.getCode();
		// The code is always negative: 0 becomes -1 and 5 becomes -5, so it cannot be read as a
		// success count.
		if ( code == 0 ) {
			code = 1;
		}
		if ( code > 0 ) {
			code = -code;
		}
		setErrorMessage( "(" + code + ")" + strmsg );
		return code;
	}

	private int SqlError(SQLException err) {
		String msg = err.getMessage();
		// Pulls the readable text from inside "[%msg:" … "]" and keeps what follows a ':'. If that
		// comes out empty, the whole message is used.
		String strmsg = StringA.piece( msg, "[%msg:", 2, 0 ).trim();
		strmsg = StringA.piece( strmsg, "<", 2, 0 );
		int end = strmsg.indexOf( "]" );
		if ( end == -1 ) {
			end = strmsg.length();
		}
		strmsg = StringA.mid( strmsg, 0, end - 2 );
		strmsg = StringA.piece( strmsg, ":", 2 ).trim();
		if ( strmsg.equals( "" ) ) {
			strmsg = msg.trim();
		}
		int code = err.getErrorCode();
		// A parseable "SQLCODE:" value in the message replaces the driver's error code. Otherwise
		// getErrorCode() is kept.
		String sCode = StringA.piece( msg, "<[SQLCODE:", 2 );
		sCode = StringA.piece( sCode, ":", 1 );
		sCode = StringA.changeChars( sCode, "<>", "" ).trim();
		try {
			code = Integer.parseInt( sCode );
		}
		catch ( NumberFormatException e ) {
		}
		// Positive codes are negated and 0 becomes -1, so 100 becomes -100 and callers always see
		// a negative code.
		if ( code > 0 ) {
			code = -code;
		}
		if ( code == 0 ) {
			code = -1;
		}
		setErrorMessage( "(" + code + ")" + strmsg );
		return code;
	}


}
