package com.privitec;

import java.io.Serializable;

/**
 * Knows the stored objects of a persistence context: an object counts as saved when its id is known.
 */
public interface ObjectManager {
    /**
     * Returns the id of the object, or null when the object has not been saved.
     */
    Serializable getId(Object obj) throws Exception;
}
