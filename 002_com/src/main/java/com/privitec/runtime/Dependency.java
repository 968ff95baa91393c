package com.privitec.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What one object of a persistence context refers to, which of those must be inserted before it
 * (all, and required only), its order in each mode (-1 not calculated, -2 circular) and whether
 * it must be updated.
 */
public class Dependency {
    /**
     * Shared by objects whose class has no field that can refer to another object.
     */
    public static final Dependency LITERAL_OBJECT = new Dependency();

    /**
     * Discovery number of the object in the persistence context.
     */
    public int userNumber;

    private List mReferences;
    private Set mDependencies;
    private Set mRequiredDependencies;
    private int mOrder = -1;
    private int mRequiredOrder = -1;
    private boolean mDirty;

    public Collection getReferences() {
        return mReferences;
    }

    public void addReference(Object o) {
        if (mReferences == null) {
            mReferences = new ArrayList();
        }
        mReferences.add(o);
    }

    public void addReferences(Collection col) {
        for (Object o : col) {
            addReference(o);
        }
    }

    public Set getDependencies() {
        return mDependencies;
    }

    public void addDependency(Object o) {
        if (mDependencies == null) {
            mDependencies = new LinkedHashSet();
        }
        mDependencies.add(o);
    }

    public Set getRequiredDependencies() {
        return mRequiredDependencies;
    }

    public void addRequiredDependency(Object o) {
        if (mRequiredDependencies == null) {
            mRequiredDependencies = new LinkedHashSet();
        }
        mRequiredDependencies.add(o);
    }

    public int getOrder(boolean bOnlyRequired) {
        return bOnlyRequired ? mRequiredOrder : mOrder;
    }

    public void setOrder(int order, boolean bOnlyRequired) {
        if (bOnlyRequired) {
            mRequiredOrder = order;
        } else {
            mOrder = order;
        }
    }

    public boolean isDirty() {
        return mDirty;
    }

    public void setDirty(boolean bDirty) {
        mDirty = bDirty;
    }
}
