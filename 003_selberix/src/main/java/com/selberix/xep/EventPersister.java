package com.selberix.xep;

import com.selberix.globals.internal.isc.GlobalsConnectionJNIInternal;
import com.selberix.globals.internal.isc.NodeReferenceJNIInternal;
import com.selberix.jdbc.CacheConnection;
import com.selberix.xep.internal.ClassInfo;
import com.selberix.xep.internal.Util;
import com.selberix.xep.internal.VList;

import java.sql.DriverManager;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The XEP entry: connects to a namespace, remotely over the JDBC driver or locally through a
 * globals connection, and gives an Event for a Java class.
 */
public class EventPersister {

    /** The remote connection (null when local); the one Util's remote calls take. */
    public CacheConnection jdbcConnection;
    private final Map<Class<?>, ClassInfo> classes = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<VList> lists = new ConcurrentLinkedQueue<>();
    private InterfaceResolver interfaceResolver;

    /** Connects remotely: jdbc:Cache://host:port/namespace. */
    public void connect(String host, int port, String namespace, String user, String password) {
        Util.initBuffer();
        try {
            Class.forName("com.selberix.jdbc.CacheDriver");
            jdbcConnection = (CacheConnection) DriverManager.getConnection("jdbc:Cache://" + host + ":" + port + "/" + namespace, user, password);
        } catch (ClassNotFoundException | SQLException e) {
            throw new XEPException(e);
        }
    }

    public Event getEvent(String className) {
        return getEvent(className, 0);
    }

    /** An Event for the Java class; index mode 2 keeps indices in a local bulk store. */
    public Event getEvent(String className, int indexMode) {
        Event event = jdbcConnection != null ? new RemoteEvent(this, className, indexMode) : newLocalEvent(className, indexMode);
        getClassInfo(event.clazz).load(this);
        return event;
    }

    /** The class info; locally the class definition is loaded into the server when first seen. */
    public ClassInfo getClassInfo(Class<?> clazz) {
        ClassInfo classInfo = classes.get(clazz);
        if (classInfo == null) {
            classInfo = classes.computeIfAbsent(clazz, ClassInfo::new);
            if (jdbcConnection == null)
                classInfo.load(this);
        }
        return classInfo;
    }

    /** Stores a record as a new object of the server class, keeping its indices; its id. */
    public long insertObject(String cosClassName, byte[] data) {
        return Long.parseLong((String) callFunction("InsertObject", "%apiXEP", cosClassName, data));
    }

    /** $$label^routine(params) on the server; remote "%apiXEP" calls go by their operation name (Util.remoteFunction). */
    public Object callFunction(String className, String functionName, Object... params) {
        if (jdbcConnection != null)
            return Util.remoteFunction(jdbcConnection, this, className, functionName, params);
        return callLocalFunction(className, functionName, params);
    }

    public VList getList() {
        VList list = lists.poll();
        return list != null ? list : new VList();
    }

    public VList getList(byte[] bytes) {
        return new VList(bytes);
    }

    public void recycleList(VList list) {
        list.clear();
        lists.offer(list);
    }

    public InterfaceResolver getInterfaceResolver() {
        return interfaceResolver;
    }

    public void close() {
        try {
            if (jdbcConnection != null)
                jdbcConnection.close();
            if (connection != null)
                connection.close();
        } catch (SQLException e) {
            throw new XEPException(e);
        }
    }

    // ---- local mode (a globals connection)

    private GlobalsConnectionJNIInternal connection;
    private final Map<Class<?>, NodeReferenceJNIInternal> nodes = new ConcurrentHashMap<>();

    /** Connects locally: a globals connection (threading model 2, shared by threads) to the namespace. */
    public void connect(String namespace, String user, String password) {
        connection = new GlobalsConnectionJNIInternal(2);
        connection.connect(namespace, user, password);
    }

    /** The class node reference (global ^<server class name>D) of a class. */
    public NodeReferenceJNIInternal getNode(Class<?> clazz) {
        NodeReferenceJNIInternal node = nodes.get(clazz);
        return node != null ? node : nodes.computeIfAbsent(clazz, c -> connection.createClassNodeReference(getClassInfo(c).cosClassName));
    }

    private Event newLocalEvent(String className, int indexMode) {
        if (connection == null)
            throw new XEPException("Not connected.");
        return new LocalEvent(this, className, indexMode);
    }

    /** Arguments go as text, bytes as Latin-1, null as "". */
    private Object callLocalFunction(String label, String routine, Object[] params) {
        String[] args = new String[params == null ? 0 : params.length];
        for (int i = 0; i < args.length; i++)
            args[i] = params[i] == null ? "" : params[i] instanceof byte[] ? new String((byte[]) params[i], StandardCharsets.ISO_8859_1) : params[i].toString();
        return connection.callCOSFunction(label, routine, args);
    }
}
