package com.privitec.runtime;

import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.privitec.ObjectManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class that implements common functionality needed by helper.
 */
public abstract class JalapenoBasicHelper implements JalapenoHelperInterface {
    /**
     * Array holding fields we need to check for dependencies
     */
    private CacheField[] mFieldsToCheckForDeps;
    
    /**
     * Flags indicating how to handle each field declared above
     */
    private int[] mFieldsToCheckForDepsFlag;
    
    /**
     * Class can have fields that never generate dependencies so we can skip
     * them, this variable holds -1 not initialized, 0 skipping
     * all activities needed for dependency, 1 backrefs need to be set, 2
     * object needs to be inserted but not required, 3 required
     */
    private int mDependencyCheck = -1;
    
    /**
     * Dependency check code requires backrefs to be set
     */
    private boolean mBackRefs = false;
    
    /**
     * Whether to set relationship collections to null or clear them
     */
    private static boolean NULLIFY_RELATIONSHIPS = true;
    
    /**
     * The dependency setup derived from this class's fields is computed on first use and kept for
     * the life of the helper.
     */
    protected CacheClass mCacheClass;
    
    /**
     * Helper constructor takes CacheClass
     */
    public JalapenoBasicHelper(CacheClass cacheClass) {
        mCacheClass = cacheClass;
    }
    
    // Interface methods to be implemented by subclasses
    
    /**
     * Change a single field in the provided object
     */
    public abstract void set(Object obj, int index, Object value) throws Exception;
    
    /**
     * Get a single field in the provided object
     */
    public abstract Object get(Object obj, int index) throws Exception;
    
    /**
     * Get Id of the object
     */
    public abstract Serializable getPojoId(Object obj) throws Exception;
    
    /**
     * Set Id of the object
     */
    public abstract boolean setPojoId(Object obj, Serializable ser) throws Exception;
    
    /**
     * Get version property from object
     */
    public abstract Object getVersionProperty(Object obj) throws Exception;
    
    /**
     * Set version property for object
     */
    public abstract void setVersionProperty(Object obj, Object versionProperty) throws Exception;
    
    /**
     * Returns true if the class has an id placeholder
     */
    public abstract boolean hasIdPlaceholder() throws CacheException;

    /**
     * Return collection of related objects depending on type of object.
     */
    private static Collection toCollection(Object into) {
        // Only object arrays are accepted here; maps contribute their values, and their keys are
        // ignored.
        if (into.getClass().isArray()) {
            return Arrays.asList((Object[])into);
        }
        
        if (into instanceof Collection) {
            return (Collection)into;
        }
        
        if (into instanceof Map) {
            return ((Map)into).values();
        }
        
        throw new IllegalArgumentException("Not a collection: "+into.getClass().getName());
    }

    private void setBackReferences(Object o, CacheObjectManager objectManager,
                                   CacheField cacheField, Collection col, Dependency dep) throws Exception {
        // mBackRefs is true whenever the class has a relationship collection field.
        if (!mBackRefs) {
            return;
        }
        
        CacheField inverseField = objectManager.getInverseField(cacheField);
        // Index of the inverse property on the element's side.
        int index = inverseField.getII();
        Iterator it = col.iterator();
        Object collectionElement;
        JalapenoHelperInterface elementHelper;
        
        while (it.hasNext()) {
            collectionElement = it.next();
            elementHelper = objectManager.getHelper(collectionElement);
            // Only an empty back reference is filled; an element already pointing elsewhere is
            // left as it is but is still recorded as a reference.
            if (elementHelper.get(collectionElement, index) == null) {
                elementHelper.set(collectionElement, index, o);
            }
            dep.addReference(collectionElement);
        }
    }
    
    /**
     * Unwind back references we previously created in persistence context.
     */
    private boolean clearRelationships(Object o) throws Exception {
        boolean bCleared = false;

        if (!mBackRefs) {
            return bCleared;
        }
        
        // With NULLIFY_RELATIONSHIPS set, every relationship collection field is set to null
        // whatever it held, so any such field makes the result true.
        for (int i = 0; i < mFieldsToCheckForDeps.length; i++) {
            CacheField field = mFieldsToCheckForDeps[i];
            
            if (field.isCollection() && field.isRelationship()) {
                if (NULLIFY_RELATIONSHIPS) {
                    set(o, field.getII(), null);
                } else {
                    Object o2 = get(o, field.getII());

                    if (o2 == null) {
                        continue;
                    }

                    if (o2 instanceof Collection) {
                        ((Collection)o2).clear();
                    } else if (o2 instanceof Map) { 
                        ((Map)o2).clear();
                    }
                }
                bCleared = true;
            }
        }
        
        return bCleared;
    }

    /**
     * Used for bookkeeping purposes to identify relationships.
     * This routine is called once for each object in persistence context
     * and as result of this call we have:
     * a) created Dependency object for later dependency relationships,
     * b) marked current object as dirty if some of its relationships change
     * c) set back references on related objects
     */
    public synchronized Dependency prepareDependency(Object obj, ObjectManager OM, boolean bSetBackRefs) throws Exception {
        // Lazy one-time setup; after it, mDependencyCheck is 0 or higher.
        setUpDependencyCheck();
        
        if (mDependencyCheck == 0) {
            // Classes with nothing to check share LITERAL_OBJECT and record no references.
            return Dependency.LITERAL_OBJECT;
        }
        
        int index;
        Object cc;

        Dependency dep = new Dependency();
        
        for (int i = 0; i < mFieldsToCheckForDeps.length; i++) {
            CacheField f = mFieldsToCheckForDeps[i];
            index = f.getII();
            cc = get(obj, index);
            if (cc == null) {
                continue;
            }
            
            // Serial values contribute the persistent references found inside them, not
            // themselves.
            if (f.isCollection() && (f).isElementSerial()) {
                calculateRefsForCollectionOfSerial(cc, OM, dep);
            } else if (f.isSerial()) {
                calculateRefsForSerial(cc, OM, dep);
            } else if (f.isCollection()) {
                Collection col = null;
                    col = toCollection(cc);
                // setBackReferences records each element as a reference as well, so both branches
                // record the collection.
                if (bSetBackRefs && f.isRelationship()) {
                    // try to set all backrefs to parent
                    setBackReferences(obj, (CacheObjectManager)OM, f, col, dep);
                } else {
                    // here we only need to record dependencies
                    dep.addReferences(col);
                }
            } else {
                dep.addReference(cc);
            }
        }

        // now set existing backref relationship to null
        
        if (bSetBackRefs) {
            // Dirty only when clearRelationships reports a cleared relationship field.
            boolean bChanged = clearRelationships(obj);
            if (bChanged) {
                dep.setDirty(bChanged);
            }
        }
        
        return dep;
    }
    
    /**
     * Used to calculate depending objects only, called once we
     * assumed that all referenced objects have Dependency created
     */
    public synchronized void calculateDependency(Object obj, Dependency dep, ObjectManager OM) throws Exception {
        // Second pass, run once every reachable object has a Dependency. A referenced object with
        // no id yet must be inserted first and becomes a dependency.
        setUpDependencyCheck();
        
        if (mDependencyCheck == 0) {
            return;
        }
        
        for (int i = 0; i < mFieldsToCheckForDeps.length; i++)
        {
            CacheField f = mFieldsToCheckForDeps[i];
            Object cc = get(obj, f.getII());
            
            // something indicated we need to check for dependencies
            if (cc == null) {
                continue;
            }
            
            if (f.isCollection() && (f).isElementSerial()) {
                // Each serial element contributes its unsaved persistent values as dependencies.
                Iterator it = toCollection(cc).iterator();
                while (it.hasNext()) {
                    calculateDepsForSerial(it.next(), OM, dep);
                }
            } else if (f.isSerial()) {
                calculateDepsForSerial(cc, OM, dep);
            } else {
                // Relationship collections, flag 1, skip the checks below and contribute only the
                // references recorded in the first pass.
                Collection col = null;
                if (f.isCollection()) {
                    col = toCollection(cc);
                }

                // only fields flagged for insert dependencies are checked here
                if (mFieldsToCheckForDepsFlag[i] >= 2) {
                    boolean bDeps = false;
                    
                    if (f.isCollection()) {
                        Iterator it = col.iterator();
                        Object o;

                        while (it.hasNext()) {
                            o = it.next();
                            if (OM.getId(o) == null) {
                                dep.addDependency(o); // insert dependency
                                bDeps = true;
                            }
                        }
                    } else {
                        if (OM.getId(cc) == null) {
                            dep.addDependency(cc); // insert dependency
                            bDeps = true;
                        }
                    }
                    
                    // Flag 3 reaches here only for required single persistent fields, since serial
                    // fields branch off above, so cc is the referenced object itself.
                    if (bDeps && mFieldsToCheckForDepsFlag[i] >= 3) {
                        // mark this field as required dependency
                        dep.addRequiredDependency(cc);
                    }
                }
            }
        }
    }
    
    /**
     * Walk through single serial object and set up its dependencies
     */
    private static void calculateDepsForSerial(Object obj, ObjectManager OM, Dependency dep) throws Exception {
        // Recurses through embedded serial fields. Unsaved elements of collections other than of
        // datatypes become plain dependencies. Unsaved single persistent values also become
        // required ones when the field is required.
        if (obj == null) {
            return;
        }

        CacheObjectManager om;
        om = (CacheObjectManager)OM;
    
        CacheClass cacheClass = om.findImplementation(obj.getClass());
        JalapenoHelperInterface helper = om.getHelper(obj);

        CacheField[] fields = cacheClass.getFields();
        
        for (int i = 0; i < fields.length; i++) {
            CacheField f = fields[i];
            if (f.isLiteral() || f.isElementDatatype()) {
                continue;
            }
            
            Object cc = helper.get(obj, f.getII());
            if (cc == null) {
                continue;
            }
            
            if (f.isCollection()) {
                Collection col = toCollection(cc);
                Iterator it = col.iterator();
                
                while (it.hasNext()) {
                    cc = it.next();
                    if (OM.getId(cc) == null) {
                        dep.addDependency(cc);
                    }
                }
            } else if (f.isPersistent()) {
                if (OM.getId(cc) == null) {
                    dep.addDependency(cc);

                    if (f.isRequired()) {
                        dep.addRequiredDependency(cc);
                    }
                }
            } else if (f.isSerial()) {
                calculateDepsForSerial(cc, OM, dep);
            }
        }
    }
    
    /**
     * Walk through collection of serial instances and set up
     * references of each.
     */
    private static void calculateRefsForCollectionOfSerial(Object cc, ObjectManager OM, Dependency dep) throws Exception {
        Collection col;
        Iterator it;
        
        // Accepts a Map, whose values are used, a Collection or an object array.
        if (cc instanceof Map) {
            col = ((Map)cc).values();
        } else {
            col = toCollection(cc);
        }
        it = col.iterator();

        Object o;
            
        while (it.hasNext()) {
            o = it.next();
            calculateRefsForSerial(o, OM, dep);
        }
    }
    
    /**
     * Walk through single serial object and set up its references
     */
    private static void calculateRefsForSerial(Object obj, ObjectManager OM, Dependency dep) throws Exception {
        if (obj == null) {
            return;
        }

        CacheObjectManager com;
        com = (CacheObjectManager)OM;
    
        CacheClass cacheClass = com.findImplementation(obj.getClass());
        JalapenoHelperInterface helper = com.getHelper(obj);

        CacheField[] fields = cacheClass.getFields();
        
        for (int i = 0; i < fields.length; i++) {
            CacheField f = fields[i];
            if (f.isLiteral() || f.isElementDatatype()) {
                continue;
            }
            
            Object cc = helper.get(obj, f.getII());
            if (cc == null) {
                continue;
            }
            
            if (f.isCollection()) {
                dep.addReferences(toCollection(cc));
            } else if (f.isPersistent()) {
                dep.addReference(cc);
            } else if (f.isSerial()) {
                calculateRefsForSerial(cc, OM, dep);
            }
        }
    }

    /**
     * Create the dependency check var if not already created
     */
    private void setUpDependencyCheck() throws CacheException {
        // -1 means not yet computed; any other value means the arrays and flags below are ready.
        if (mDependencyCheck >= 0) {
            return;
        }
        
        List lstFields = new ArrayList();
                
        // iterate through all fields and decide which ones to check for dependencies
        
        CacheField[] fields = mCacheClass.getFields();
        
        for (int i = 0; i < fields.length; i++) {
            CacheField f = fields[i];
            
            if (f.isLiteral()) {
                continue;
            }
            
            // Collections of datatypes hold no objects to depend on.
            if (f.isCollection() && f.isElementDatatype()) {
                continue;
            }
            
            if (f.isCollection()) {
                lstFields.add(f);
            } else if (f.isPersistent()) {
                lstFields.add(f);
            } else if (f.isSerial()) {
                // Serial fields made only of literals, nested ones included, never produce
                // references.
                if (!checkIfSerialObjectLiteral(f.getType())) {
                    lstFields.add(f);
                }
            }
        }
        
        // if no fields to check for dependencies skip completely
        
        if (lstFields.isEmpty()) {
            // 0 makes prepareDependency return LITERAL_OBJECT and calculateDependency return at
            // once.
            mDependencyCheck = 0;
            return;
        }
        
        // assign a handling flag to each field to check
        
        int count = lstFields.size();
        mFieldsToCheckForDeps = new CacheField[count];
        mFieldsToCheckForDeps = (CacheField[])lstFields.toArray(mFieldsToCheckForDeps);
        mFieldsToCheckForDepsFlag = new int[count];
        
        for (int i = 0; i < count; i++) {
            CacheField f = mFieldsToCheckForDeps[i];
            
            // Flags: 1 relationship collection, 2 other collection or optional persistent field, 3
            // required persistent or serial field.
            if (f.isCollection()) {
                if (f.isRelationship()) {
                    // relationship collection, back references need to be set
                    mFieldsToCheckForDepsFlag[i] = 1;
                    mBackRefs = true;
                } else {
                    // related to many objects, inserting dependency
                    mFieldsToCheckForDepsFlag[i] = 2;
                }
            } else if (f.isPersistent()) {
                if (f.isRequired()) {
                    mFieldsToCheckForDepsFlag[i] = 3;
                } else {
                    mFieldsToCheckForDepsFlag[i] = 2;
                }
            } else if (f.isSerial()) {
                mFieldsToCheckForDepsFlag[i] = 3;
            }
        }
        
        // now pick up max value to process
        
        int flag;
        
        // Keeps the highest flag, e.g. flags 1 and 2 give 2; 3 is the maximum, so the scan stops
        // there.
        for (int i = 0; i < count; i++) {
            flag = mFieldsToCheckForDepsFlag[i];
            if (flag > mDependencyCheck) {
                mDependencyCheck = flag;
                if (flag == 3) {
                    break;
                }
            }
        }
    }
    
    /**
     * Is it possible to get a literal from a serial object, that is if all
     * fields in object and all fields of any embedded serial objects are literals.
     */
    public static boolean checkIfSerialObjectLiteral(CacheClass cacheClass) throws CacheException {
        // True only when every field is literal or is a serial whose fields pass the same test;
        // any persistent or collection field gives false, and a class with no fields gives true.
        CacheField[] fields = cacheClass.getFields();
        
        for (int i = 0; i < fields.length; i++) {
            CacheField f = fields[i];

            if (f.isLiteral()) {
                continue;
            }

            if (f.isSerial()) {
                if (!checkIfSerialObjectLiteral(f.getType())) {
                    return false;
                }
            } else {
                return false;
            }
        }
        
        return true;
    }
}
