package com.privitec.runtime;

import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Sorts the objects of a persistence context into numbered sets by dependency depth. Order 0
 * depends on nothing; order n depends only on objects of lower order. Objects caught in a cycle
 * over all dependencies but not over required ones go into the required-only sets and are also
 * listed as unresolved.
 */
public class DependencyResolver {
    private CacheObjectManager mObjectManager;
    private ObjectFactory mObjectFactory;
    private Map mDependencyMap;
    private int mMaxOrder;
    private int mMaxReqOrder;
    private Vector mOrderedObjects;
    private Vector mOrderedObjectsRequired;
    private Set mUnresolvedObjects;
    private int mSequenceNumber;
    private DependencyComparator mComparator;
    
    public DependencyResolver(CacheObjectManager manager) {
        mObjectManager = manager;
        mObjectFactory = mObjectManager.manager().getObjectFactory();
        // -1 means no sets exist yet; the getters report this until resolve classifies an object.
        mMaxOrder = -1;
        mMaxReqOrder = -1;
        mSequenceNumber = 0;
        mComparator = new DependencyComparator();
    }

    /**
     * Returns max order for ordered objects set,
     * -1 means no graph available, 0 means
     * mOrderedObjects holds all objects
     */
    public int getMaxOrder() {
        return mMaxOrder;
    }

    /**
     * Returns max order for ordered objects set w/
     * required relationships,
     * -1 means no graph available, 0 means
     * mOrderedObjectsRequired holds all objects
     */
    public int getMaxReqOrder() {
        return mMaxReqOrder;
    }
    
    /**
     * Valid indexes are 0..getMaxOrder().
     */
    public Set getOrderedObjects(int n) {
        return (Set)mOrderedObjects.get(n);
    }

    public Set getOrderedObjectsRequired(int n) {
        return (Set)mOrderedObjectsRequired.get(n);
    }

    public Set getUnresolvedObjects() {
        return mUnresolvedObjects;
    }

    /**
     * Main entry point: create dependency map and all ordered sets
     * of objects remaining from generations.
     * Order of results:
     *     - orderedObjects 0..n
     *     - orderedObjectsRequired 0..m
     *     - unresolved (with circular dependencies for required rels)
     */
    public void resolve(Collection objects) throws Exception {
        // The map must be complete before ordering, because calculateOrder looks up every
        // dependency in it.
        createDependencyMap(objects);
        processDependencies();
    }

    /**
     * Mark all objects for update whose dependencies changed (back refs change)
     */
    public void markAsDirty(DetachedObjectsManager detachManager) throws CacheException {
        // Needs resolve to have run first, since it reads the dependency map.
        Iterator<Map.Entry> it = mDependencyMap.entrySet().iterator();
        Map.Entry entry;
        Object o;
        Dependency dep;
        while (it.hasNext()) {
            entry = it.next();
            o = entry.getKey();
            dep = (Dependency)entry.getValue();
            // -2 marks an object with circular dependency
            if (dep.isDirty() && dep.getOrder(false) != -2) {
                detachManager.setDirty(o);
            }
        }
    }
    
    /**
     * Go through each object in the list, obtain references to all first generation
     * dependencies and create Dependency object for each of the objects in those
     * generations. Dependencies for those lists should be calculated in a special
     * pass because of possible circular relationships (object exists in more than
     * one generation).
     */
    private void createDependencyMap(Collection objects) throws Exception {
        // Breadth-first walk: each round prepares the objects found in the previous round and
        // stops when a round finds no new references.
        mDependencyMap = new HashMap();
        Collection colToProcess = objects;
        while ((colToProcess != null) && (!colToProcess.isEmpty())) {
            Collection nextCol = null;
            
            Iterator it = colToProcess.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                // Map keys are the objects returned by getDBObject, not the caller's originals.
                o = CacheObjectManager.getDBObject(o);
                Dependency dep = prepareDependency(o);
                // LITERAL_OBJECT is shared, so it cannot carry this object's discovery number.
                if (dep == Dependency.LITERAL_OBJECT) {
                    dep = new Dependency();
                }
                mDependencyMap.put(o, dep);
                // Discovery order; the comparator uses it to order same-class objects within a
                // set.
                dep.userNumber = mSequenceNumber++;
                
                // now walk through all the references and mark dependencies we need to resolve in next round
                
                Collection col = dep.getReferences();
                if (col != null) {
                    Iterator it2 = col.iterator();
                    while (it2.hasNext()) {
                        o = it2.next();
                        if (ObjectFactory.isUnswizzledShadow(o)) {
                            continue;
                        }
                        // Objects already mapped, waiting in the current round or queued for the
                        // next, are not queued again.
                        if ((!mDependencyMap.containsKey(o)) && (!colToProcess.contains(o))
                                && (nextCol == null || !nextCol.contains(o))) {
                            if (nextCol == null) {
                                nextCol = new ArrayList();
                            }
                            nextCol.add(o);
                        }
                    }
                }
            }
            
            // process the newly found references in the next round
            colToProcess = nextCol;
        }
        
        // there is no more collection in this loop, finish off this part and calculate declared dependencies

        Iterator it = mDependencyMap.keySet().iterator();
        
        // Runs only after every reachable object has an entry, because dependencies refer to other
        // entries and an object can be reached from more than one generation.
        while (it.hasNext()) {
            Object o = it.next();
            calculateDependency(o);
        }
    }
    
    /**
     * Sequence through objects in dependency map and calculate order of each.
     * Classify them in ordered objects sets.
     */
    private void processDependencies() throws Exception {
        Iterator it = mDependencyMap.keySet().iterator();
        
        while (it.hasNext()) {
            Object o = it.next();
            // A fresh path set per root object; orders already computed are cached in each
            // Dependency and returned at once.
            int order = calculateOrder(o, new HashSet(), false);
            if (order == -2) {
                // object might be resolved if only required deps considered
                int requiredOrder = calculateOrder(o, new HashSet(), true);
                
                if (requiredOrder == -2) {
                    // A cycle made only of required references cannot be inserted in any order, so
                    // the whole resolve fails.
                    throw new IllegalStateException("Objects in persistence context contain unresolvable circular dependency");
                }
                
                if (mOrderedObjectsRequired == null) {
                    mOrderedObjectsRequired = new Vector();
                }
                
                if (requiredOrder > mMaxReqOrder) {
                    mMaxReqOrder = requiredOrder;
                    // setSize pads with nulls so the index exists; each set is created when first
                    // needed.
                    mOrderedObjectsRequired.setSize(mMaxReqOrder+1);
                }
                
                Set orderedSet = (Set)mOrderedObjectsRequired.get(requiredOrder);
                if (orderedSet == null) {
                    // Sets sort by class name, then discovery order, so each set iterates in a
                    // stable order.
                    orderedSet = new TreeSet(mComparator);
                    mOrderedObjectsRequired.set(requiredOrder, orderedSet);
                }
                addToSet(orderedSet, o);
    
                if (mUnresolvedObjects == null) {
                    mUnresolvedObjects = new HashSet();
                }
                
                mUnresolvedObjects.add(o);
            } else {
                if (mOrderedObjects == null) {
                    mOrderedObjects = new Vector();
                }
                
                if (order > mMaxOrder) {
                    mMaxOrder = order;
                    mOrderedObjects.setSize(mMaxOrder+1);
                }
                
                Set orderedSet = (Set)mOrderedObjects.get(order);
                if (orderedSet == null) {
                    orderedSet = new TreeSet(mComparator);
                    mOrderedObjects.set(order, orderedSet);
                }
                addToSet(orderedSet, o);
            }
        }
    }
    
    /**
     * Returns the order of the object: -1 means not calculated yet,
     * -2 means circular dependency.
     */
    private int calculateOrder(Object o, Set ancestorList, boolean bOnlyRequired) {
        Dependency dep = (Dependency)mDependencyMap.get(o);
        int order = dep.getOrder(bOnlyRequired);
        
        if (order != -1) {
            return order;
        }
        
        Set deps;
        
        if (bOnlyRequired) {
            deps = dep.getRequiredDependencies();
        } else {
            deps = dep.getDependencies();
        }
        
        if (deps == null || deps.isEmpty()) {
            dep.setOrder(0, bOnlyRequired);
            return 0;
        }
        
        // add current object to list of processed ancestors, making sure we still do not have
        // unresolvable circular chain of dependencies

        int ancestorOrder, maxOrder = 0;
        ancestorList.add(o);
        
        Iterator it = deps.iterator();
        Object ancestor;
        
        while (it.hasNext()) {
            ancestor = it.next();
            if (ancestorList.contains(ancestor)) {
                dep.setOrder(-2, bOnlyRequired);
                return -2;
            }
            
            ancestorOrder = calculateOrder(ancestor, ancestorList, bOnlyRequired);
            if (ancestorOrder == -2) {
                dep.setOrder(-2, bOnlyRequired);
                return -2;
            }
            
            if (ancestorOrder > maxOrder) {
                maxOrder = ancestorOrder;
            }
        }
        
        // Removed on success so another branch reaching o is not taken for a cycle, e.g. A needs B
        // and C, and C also needs B.
        ancestorList.remove(o);

        order = maxOrder+1;
        dep.setOrder(order, bOnlyRequired);
        
        return order;
    }

    private Dependency prepareDependency(Object o) throws Exception {
        CacheClass cacheClass = mObjectManager.findImplementation(o.getClass());
        JalapenoHelperInterface helper = mObjectFactory.getHelper(cacheClass, mObjectManager.getClassLoader());
        // true makes the helper set back references and clear relationship collections while
        // preparing.
        return helper.prepareDependency(o, mObjectManager, true);
    }

    private void calculateDependency(Object o) throws Exception {
        CacheClass cacheClass = mObjectManager.findImplementation(o.getClass());
        JalapenoHelperInterface helper = mObjectFactory.getHelper(cacheClass, mObjectManager.getClassLoader());
        Dependency dep = (Dependency)mDependencyMap.get(o);
        helper.calculateDependency(o, dep, mObjectManager);
    }

    private synchronized void addToSet(Set s, Object o) {
        s.add(o);
    }
    
    /**
     * Nulls sort last, equal objects give 0, otherwise by class name, then userNumber, then
     * identity hash code.
     */
    private class DependencyComparator implements Comparator {
        public int compare (Object op1, Object op2) {
            
            // handle nulls
            if (op1 == null) {
                return 2;
            } else if (op2 == null) {
                return -2;
            }
            
            if (op1.equals(op2)) {
                return 0;
            }
              
            String s1 = op1.getClass().getName();
            String s2 = op2.getClass().getName();

            // order different types by class name
            if (!s1.equals(s2)) {
                return s1.compareTo(s2);
            }
            
            // now order same classes by their usage number in user app
            int num1 = -1, num2 = -1;
            Dependency dep;                
            dep = (Dependency)mDependencyMap.get(op1);
            if (dep != null) {
                num1 = dep.userNumber;
            }
            
            dep = (Dependency)mDependencyMap.get(op2);
            if (dep != null) {
                num2 = dep.userNumber;
            }
            
            // if usage numbers differ, order by them, else order by identity hash code
            if (num1 != num2) {
                return num1 - num2;
            } else {
                // Final tie-break for same-class objects with equal numbers, e.g. two objects
                // absent from the map (both -1).
                return System.identityHashCode(op1) - System.identityHashCode(op2);
            }
        }
    }
}
