/*
 * Reads PersistentEvent annotations from a Java class by reflection and turns each declared event
 * into a class definition that is imported and compiled in the database. It also answers lookups
 * about those events. The generate methods build the definition through XMLClassGenerator only
 * when the stored timestamp differs from the modification time of the class file. The query
 * methods each resolve the event by name and work from the same field list, which covers fields
 * declared on the class and on its direct superclass. Event field positions are one-based in the
 * annotations and become zero-based slots where stated.
 */
package com.selberix.xep.internal.metadata;

import com.selberix.gateway.XMLClassGenerator;
import com.selberix.jdbc.CacheConnection;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.Database;
import com.selberix.xep.annotations.Cardinality;
import com.selberix.xep.annotations.Embedded;
import com.selberix.xep.annotations.Index;
import com.selberix.xep.annotations.PersistentEvent;
import com.selberix.xep.annotations.PersistentEvents;
import com.selberix.xep.internal.filter.OrdinalPosition;

import java.io.File;
import java.io.Reader;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

public class Generator {

	/**
	 * Opens its own JDBC connection through the named driver class and closes it in the finally
	 * block, even when generation throws. The connection must be a CacheConnection, or the cast
	 * fails.
	 */
	public static void generate(String classname, String url, String user, String password) throws Exception {
		
		Class.forName("com.selberix.jdbc.CacheDriver");
		Connection connection = DriverManager.getConnection(url, user, password);

		try {
			generate(classname, CacheDatabase.getDatabase(connection), (CacheConnection) connection);
		} finally {
			connection.close();
		}
	}

	/**
	 * Returns true as soon as any event declares an Index list or flags one of its fields as
	 * indexed.
	 */
	public static boolean hasIndices(String classname, String eventname) throws Exception {
		boolean ret = false;
		Class c = Class.forName(classname);
		Object annotations[] = getAnnotations(c, "PersistentEvent");
		if (annotations == null)
			return false;
		for (int i = 0; i < annotations.length; i++) {
			PersistentEvent persistent = (PersistentEvent) annotations[i];
			if (persistent.index().length > 0)
				return true;

			com.selberix.xep.annotations.Field fields[] = persistent.fields();
			if (fields == null || fields.length == 0)
				return false;
			for (int f = 0; f < fields.length; f++) {
				if (fields[f].index())
					return true;
			}
		}
		return ret;
	}

	/**
	 * Builds one TypeInfo per slot of the ordered field list, so the result has one entry per
	 * class field, not per event field. Slots without an event field become TYPE_STRING.
	 */
	public static TypeInfo[] getTypeInfo(String classname, String eventname) throws Exception {
		TypeInfo[] ret = null;
		Class c = Class.forName(classname);
		
		ArrayList fields = getAllOrderedEventFields(c, eventname);
		if (fields == null)
			return ret;

		ret = new TypeInfo[fields.size()];
		for (int i = 0; i < fields.size(); i++) {
			Field f = (Field) fields.get(i);
			if (f == null) {
				ret[i] = new TypeInfo(Types.TYPE_STRING);
			}
			else {
				Cardinality cardinality = f.getAnnotation(Cardinality.class);
				// check for a cardinality annotation first
				if (cardinality != null) {
					// The annotation value is kept as the offset, which makes isCardinality true
					// for this entry.
					ret[i] = new TypeInfo(Types.ARRAY_CARDINALITY, cardinality.value());
				}
				else {
					Class fc = f.getType();
					int type = getType(fc);
					switch (type) {
					case (Types.TYPE_OBJECT_ARRAY):
						Class component = fc.getComponentType();
						// Object arrays recurse into the component class, which must declare an
						// event with the same name; getAllOrderedEventFields checks this for
						// embedded components.
						ret[i] = new TypeInfo(Types.TYPE_OBJECT_ARRAY, getTypeInfo(component.getName(), eventname));
						break;
					default:
						ret[i] = new TypeInfo(type);
						break;
					}
				}
			}
		}
		return ret;
	}
	
	public static void generate(String classname, Database database, CacheConnection cacheConnection)
			throws Exception {

		Class c = Class.forName(classname);

		ArrayList allFields = getAllFields(c);

		Object annotations[] = getAnnotations(c, "PersistentEvent");
		if (annotations == null)
			return;
		
		for (int i = 0; i < annotations.length; i++) {
			PersistentEvent persistent = (PersistentEvent) annotations[i];
			String name = persistent.name();
			com.selberix.xep.annotations.Field fields[] = persistent.fields();
			if (fields == null || fields.length == 0)
				return;

			Embedded embedded = (Embedded) c.getAnnotation(Embedded.class);
			// A class marked Embedded becomes a serial object with no table of its own, instead of
			// a persistent class.
			boolean isSerial = (embedded == null) ? false : true;

			XMLClassGenerator generator = new XMLClassGenerator();
			// The table name is the part after the first dot. For an event named Sales.Trade the
			// table is Trade, and a serial class with simple name Tick is named Event.Sales.Tick.
			String table = name;
			if (name.indexOf(".") != -1) {
				table = name.split("\\.", 2)[1];
			}
			// A serial class is named as below, so its timestamp is read from that class.
			String clsName = isSerial ? "Event." + name.replace(table, c.getSimpleName()) : "Event." + name;
			String classLMT = getClassLastCompiled(c);

			// The class is regenerated only when the stored timestamp does not match the class
			// file time. The IMPORTTIMESTAMP parameter set below records that time so a later run
			// can compare it.
			if (!cacheConnection.compareTimestamp(clsName, classLMT)) {

				Object gClass = null;

				if (isSerial) {
					gClass = generator.createEmptyClass("Event." + name.replace(table, c.getSimpleName()));
				} else {
					gClass = generator.createEmptyClass("Event." + name);
				}

				generator.defineIsFinal(gClass, true);

				if (isSerial) {
					generator.addSuper(gClass, "%Library.SerialObject");
				} else {
					generator.setSqlTableName(gClass, table);
					generator.addSuper(gClass, "%Library.Persistent");
					generator.setClassType(gClass, "persistent");
				}

				generator.createParameter(gClass, "IMPORTTIMESTAMP", classLMT);

				generateIndices(persistent, generator, gClass, allFields, fields);

				// Property names come back sorted by position, and that order is passed to
				// createStorage as the storage layout.
				String properties[] = generateProperties(generator, gClass, allFields, fields);

				// All the storage global names are built from the event name.
				generator.createStorage(gClass, name, properties, "^Event(\"" + name + "\")",
						"^Event(\"" + name + "\")", "^EventI(\"" + name + "\")", "^Event." + name + "S", name
								+ "DefaultData");

				Reader v = generator.saveClass(gClass);

				// The generated XML is imported, then compiled under the serial or plain class
				// name computed above.
				database.utilities().importClass(v, "fr");
				database.utilities().compileCacheClass(clsName, "fr");
				
				System.out.println("Event class " + name + " successfully imported");
			}
		}
	}

	/*
	 * Return null if the event is not found, otherwise an int[] with the
	 * zero-based ordinal positions of the event fields
	 */
	public static int[] getProjection(String classname, String eventname) throws Exception {

		PersistentEvent persistentEvent = getPersistentEventByName(classname, eventname);
		if (persistentEvent == null)
			return null;

		Class clz = Class.forName(classname);
		com.selberix.xep.annotations.Field[] fields = persistentEvent.fields();

		int ret[] = new int[fields.length];

		ArrayList allFields = getAllFields(clz);

		for (int i = 0; i < fields.length; i++) {
			// Declared positions are one-based, so position 3 yields slot 2. Each named field must
			// exist on the class or its direct superclass, otherwise the whole call throws.
			ret[i] = fields[i].position() - 1;
			if (getField(allFields, fields[i].name()) == null)
				throw new Exception("Field not found");
		}
		return ret;
	}

	public static String getFilter(String classname, String eventname) throws Exception {
		PersistentEvent persistentEvent = getPersistentEventByName(classname, eventname);
		if (persistentEvent == null)
			return null;

		String filter = persistentEvent.filter();
		// An empty filter attribute is returned as null, so callers see no filter rather than an
		// empty string.
		if (filter.equals(""))
			return null;
		else
			return filter;
	}

	private static void generateIndices(PersistentEvent persistent, XMLClassGenerator xgenerator, Object gClass,
			ArrayList allFields, com.selberix.xep.annotations.Field[] fields) throws Exception {

		// Each named Index annotation becomes one bitmap index, named after it with the suffix
		// Index, over a comma-separated list of its field names.
		Index[] indices = persistent.index();
		for (int i = 0; i < indices.length; i++) {
			String index[] = indices[i].fields();
			String name = indices[i].name();

			if (fields.length == 0 || name.equals(""))
				continue;

			// Construct comma delimited string
			String composite = "";
			boolean found = false;

			// Listed names that match no class field are left out of the composite; the annotation
			// counts as invalid only when none match. For class fields a and b and index fields b
			// and z, the composite is b.
			for (int j = 0; j < index.length; j++) {
				for (int k = 0; k < allFields.size(); k++) {
					Field f = (Field) allFields.get(k);
					if (f.getName().equals(index[j])) {
						if (!composite.equals("")) {
							composite += ",";
						}
						composite += index[j];
						found = true;
						break;
					}
				}
			}
			if (!found) {
				throw new Exception("Invalid index annotation (name = " + name + ")");
			}

			if (!composite.equals(""))
				xgenerator.createIndex(gClass, name + "Index", composite, "bitmap");
		}
	}

	private static String[] generateProperties(XMLClassGenerator xgenerator, Object gClass, ArrayList allFields,
			com.selberix.xep.annotations.Field[] fields) throws Exception {

		// The map is keyed by position, so verifyPosition can catch duplicates. The TreeMap copy
		// below then yields names in ascending position order: x at position 2 and y at position 1
		// give {y, x}.
		HashMap map = new HashMap();
		for (int i = 0; i < fields.length; i++) {
			String name = fields[i].name();
			// getFieldForName throws when an event field has no matching class field.
			Class type = getFieldForName(name, allFields).getType();
			int pos = fields[i].position();
			verifyPosition(pos, allFields, name, map);
			map.put(new Integer(pos), name);
			xgenerator.createProperty(gClass, name, getCOSType(type));

			// A field flagged as indexed gets its own single-column bitmap index, alongside any
			// indices from the Index annotations.
			if (fields[i].index()) {
				xgenerator.createIndex(gClass, name + "Index", name, "bitmap");
			}
		}
		String[] ret = new String[map.size()];
		new java.util.TreeMap(map).values().toArray(ret);
		return ret;
	}

	/**
	 * Returns the names of the event's fields in position order and drops the empty slots. Returns
	 * null if the event is absent or declares no fields.
	 */
	public static String[] getPropertyNames(String classname, String eventname) throws Exception {		
		Class c = Class.forName(classname);
		ArrayList fields = Generator.getAllOrderedEventFields(c, eventname);
		if (fields == null)
			return null;
		ArrayList ret = new ArrayList();

		for (int i = 0; i < fields.size(); i++) {
			Field f = (Field)fields.get(i);
			if (f != null)
				ret.add(f.getName());
		}

		String[] aret = new String[ret.size()];
		ret.toArray(aret);
		return aret;
	}

	private static Field getFieldForName(String name, ArrayList allFields) throws Exception {
		Field ret = null;
		for (int i = 0; i < allFields.size(); i++) {
			Field f = (Field) allFields.get(i);
			if (f.getName().equals(name)) {
				ret = f;
				break;
			}
		}
		if (ret == null)
			throw new Exception("Field not found: " + name);
		return ret;
	}

	/*
	 * Find the PersistentEvent annotation with the given name, or null
	 */
	private static PersistentEvent getPersistentEventByName(String classname, String name) throws Exception {
		Class c = Class.forName(classname);
		Object annotations[] = Generator.getAnnotations(c, "PersistentEvent");

		if (annotations == null) // no events declared
			return null;

		PersistentEvent persistentEvent = null;

		for (int i = 0; i < annotations.length; i++) {
			if (((PersistentEvent)(annotations[i])).name().equals(name)) {
				persistentEvent = (PersistentEvent)annotations[i];
				break;
			}
		}
		return persistentEvent;
	}

	/**
	 * Maps a Java type to a property type name: whole numbers to %Integer, floating types to
	 * %Decimal, strings, dates and booleans to %String, and anything else to %ObjectHandle. Arrays
	 * map by element type, so int[] gives list Of %Integer and an array of any other object type
	 * gives %ListOfObjects.
	 */
	private static String getCOSType(Class c) {

		if (c.isArray()) {
			Class decomposedClass = c.getComponentType();
			String temp = getCOSType(decomposedClass);
			if (temp.equals("%ObjectHandle")) {
				return "%ListOfObjects";
			}
			return "list Of " + temp;
		}

		if (c == int.class || c == long.class || c == Integer.class || c == Long.class || c == short.class
				|| c == Short.class) {
			return "%Integer";
		} else if (c == float.class || c == Float.class || c == double.class || c == Double.class) {
			return "%Decimal";
		} else if (c == String.class || c == java.sql.Date.class || c == java.sql.Time.class
				|| c == java.sql.Timestamp.class || c == java.util.Date.class || c == boolean.class
				|| c == Boolean.class) {
			return "%String";
		} else {
			return "%ObjectHandle";
		}
	}

	/**
	 * Uses the same grouping as getCOSType but returns Types constants. An array of arrays
	 * classifies its component as an array code, which no branch accepts, so it ends in the
	 * Unsupported type exception.
	 */
	private static int getType(Class c) throws Exception {

		if (c.isArray()) {
			Class t = c.getComponentType();

			int type = getType(t);
			if (type == Types.TYPE_STRING) {
				return Types.TYPE_STRING_ARRAY;
			} else if (type == Types.TYPE_INTEGER) {
				return Types.TYPE_INTEGER_ARRAY;
			} else if (type == Types.TYPE_DECIMAL) {
				return Types.TYPE_DECIMAL_ARRAY;
			}
			else if (type == Types.TYPE_OBJECT) {
				return Types.TYPE_OBJECT_ARRAY;
			}
			throw new Exception("Unsupported type: " + t.getCanonicalName());
		}

		if (c == String.class || c == java.sql.Date.class || c == java.sql.Time.class || c == java.sql.Timestamp.class
				|| c == java.util.Date.class || c == boolean.class || c == Boolean.class) {
			return Types.TYPE_STRING;
		} else if (c == int.class || c == long.class || c == Integer.class || c == Long.class || c == short.class
				|| c == Short.class) {
			return Types.TYPE_INTEGER;
		} else if (c == float.class || c == Float.class || c == double.class || c == Double.class) {
			return Types.TYPE_DECIMAL;
		} else {
			return Types.TYPE_OBJECT;
		}

	}

	/**
	 * Returns the field's declared one-based position, whereas getProjection subtracts one.
	 */
	public static OrdinalPosition canonize(String className, String eventName, String fieldName) throws Exception {
		PersistentEvent persistentEvent = getPersistentEventByName(className, eventName);
		com.selberix.xep.annotations.Field fields[] = persistentEvent.fields();

		for (int i = 0; i < fields.length; i++) {
			if (fields[i].name().equals(fieldName))
				return new OrdinalPosition(fields[i].position());
		}
		throw new Exception("Field: " + fieldName + " not found");
	}

	/**
	 * A PersistentEvents container takes precedence over a single PersistentEvent. The single
	 * annotation is wrapped in a one-element array so callers loop over both cases the same way.
	 * Any other type string yields null.
	 */
	private static Object[] getAnnotations(Class annotationClass, String annotationTypeNeeded) {
		Object annotations[] = null;
		if (annotationTypeNeeded.equals("PersistentEvent")) {
			PersistentEvents persistents = (PersistentEvents) annotationClass.getAnnotation(PersistentEvents.class);
			if (persistents != null)
				annotations = persistents.value();
			else {
				PersistentEvent persistent = (PersistentEvent) annotationClass.getAnnotation(PersistentEvent.class);
				if (persistent == null)
					return null;
				annotations = new PersistentEvent[1];
				annotations[0] = persistent;
			}
		}
		return annotations;
	}

	private static Field getField(ArrayList allFields, String name) {
		Field ret = null;
		for (int i = 0; i < allFields.size(); i++) {
			if (((Field) allFields.get(i)).getName().equals(name)) {
				ret = (Field) allFields.get(i);
				break;
			}
		}
		return ret;
	}

	/**
	 * Only the class and its direct superclass are searched, with the class's own fields first;
	 * fields of further ancestors are not included.
	 */
	private static ArrayList getAllFields(Class clazz) {
		Field[] fields = clazz.getDeclaredFields();
		ArrayList allFields = new ArrayList();

		for (int i = 0; i < fields.length; i++) {
			allFields.add(fields[i]);
		}

		Class superClass = clazz.getSuperclass(); // null if class is interface
		// or primitive
		if (superClass != null) {
			fields = superClass.getDeclaredFields();

			for (int i = 0; i < fields.length; i++) {
				allFields.add(fields[i]);
			}
		}
		return allFields;
	}

	private static ArrayList getAllOrderedEventFields(Class c, String eventname) throws Exception {
		ArrayList allFields = getAllFields(c);
		PersistentEvent persistentEvent = Generator.getPersistentEventByName(c.getName(), eventname);
		if (persistentEvent == null)
			return null;
		com.selberix.xep.annotations.Field[] fields = persistentEvent.fields();
		
		if (fields == null || fields.length == 0)
			return null;
		
		// The list has one slot per class field, and each event field is placed at its position
		// minus one; slots without an event field stay null. For class fields a, b and c, with
		// event field b at 1 and c at 3, the result is [b, null, c]. A position larger than the
		// field count makes set throw.
		ArrayList orderedFields = new ArrayList(allFields.size());
		// initialise to null
		for (int i = 0; i < allFields.size(); i++) {
			orderedFields.add(null);
		}
		// populate orderedFields to be in the correct order of the 
		// event annotated fields
		for (int i = 0; i < allFields.size(); i++) {
			for (int f = 0; f < fields.length; f++) {
				String name = fields[f].name();
				Field fc = (Field)(allFields.get(i));
				if (fc.getName().equals(name)) {
					int pos = fields[f].position();
					// A position of -1 is reported as a missing position attribute.
					if (pos == -1)
						throw new Exception("Missing position attribute");
					orderedFields.set(pos - 1, fc);
				}
			}
		}

		// do some checks now
		for (int i = 0; i < orderedFields.size(); i++) {
			if (orderedFields.get(i) == null)
				continue;
			Class fc = ((Field)(orderedFields.get(i))).getType();
			if (fc.isArray())
				fc = fc.getComponentType();
			
			// Embedded component types that map to %ObjectHandle must declare an event with the
			// same name, because getTypeInfo recurses into them under that name.
			if (fc.getAnnotation(Embedded.class) != null) {
				String cosType = getCOSType(fc);
				if (cosType.equals("%ObjectHandle")) {
					// must define an event of same name
					PersistentEvent cPersistentEvent = Generator.getPersistentEventByName(fc.getName(), eventname);
					if (cPersistentEvent == null) {
						String errorMsg = "Field " + ((Field)(orderedFields.get(i))).getName() + " is projected, but the related class \r\n" + fc
							+ " does not contain an event of the same name (" + eventname + ")";
						throw new Exception(errorMsg);
					}
				}
			}
		}
		
		return orderedFields;
	}

	/**
	 * Accepts positions from 0 up to the number of class fields. A negative position, or one
	 * already recorded in the map, is rejected before the caller adds this one.
	 */
	private static void verifyPosition(int position, ArrayList allFields, String name, HashMap fields) throws Exception {
		if (position < 0)
			throw new Exception("Invalid position specified for: " + name + "(Position = " + position + ")");
		if (fields.get(position) != null)
			throw new Exception("Duplicate position for: " + name + "(Position = " + position + ")");
		if (position > allFields.size()) 
			throw new Exception("Position for field: " + name + "(Position = " + position + ") is out of bounds");
	}

	/**
	 * Returns the modification time of the class file, or of the jar that holds it, as Timestamp
	 * text. Any failure, such as a missing resource, yields the Timestamp for zero milliseconds.
	 */
	private static String getClassLastCompiled(Class c) {
		try {
			// The binary name without its package, so that a nested class finds Outer$Inner.class.
			String cname = c.getName().substring(c.getName().lastIndexOf('.') + 1);
			
			java.net.URL url = c.getResource(cname + ".class");
			String path = url.getPath();

			/*
			 * If the Class is a jar file, the path will be of the form:
			 * 
			 * file:/xxx/yyy/zzz.jar!/com/abc/xyz/foo.class
			 */

			String parts[] = path.split("!");
			if (parts.length > 1) {
				// For a jar, the part before the ! is the jar URL, and dropping its five-character
				// file: prefix leaves the path: file:/lib/app.jar gives /lib/app.jar.
				path = parts[0].substring(5, parts[0].length());
			}

			// The URL path is encoded ("%20" for a space); the file name is not.
			File file = new File(new java.net.URI(path).getPath());
			Timestamp t = new Timestamp(file.lastModified());
			return t.toString();
			
		} catch (Exception e) {
			Timestamp t = new Timestamp(0);
			return t.toString();
		}
	}

}
