package com.selberix.xep.internal.sink;

import com.selberix.mds.internal.MDSNodeReferenceInternal;
import com.selberix.mds.jni.MDSSessionJNI;
import com.selberix.xep.internal.filter.Filter;
import com.selberix.xep.internal.metadata.Generator;
import com.selberix.xep.internal.metadata.TypeInfo;

/**
 * Stores messages for one event class under Event(eventName). init() sets projection, type info
 * and filter once, at construction.
 */
public class PersistentEvent extends Event
{

	protected String eventName;
	protected String className;
	protected int[] projection;
	protected String filter;	
	protected TypeInfo[] typeInfo;

	private boolean isProjected = false;
	private MDSNodeReferenceInternal node;
// eventName - name of the top level node related to the event class (EventClass.name !!! )
// className - name of the event class
	
	public PersistentEvent (MDSNodeReferenceInternal in_node, String in_className, String in_eventName) 
			throws Exception
	{
		this.node = in_node;
		this.eventName = in_eventName;
		this.className = in_className;
	
		init();
	}
	
	/**
	 * Process input message
	 * @param message
	 * @throws Exception
	 */
	@Override
	public void processEvent(String message) 
			throws Exception
	{
		// Messages are dropped without notice when the generator returned a null or empty
		// projection.
		if(this.isProjected) node.setNextSubNodeAsList(message);
	}
	
	/*
	 * Process a file called filename
	 * @param filename
	 * @return number of the stored messages
	 * @throws Exception
	 */
    public long processFile(String filename) throws Exception {
    	// Bulk import goes straight to the node and does not check isProjected. The count comes
    	// from importFile.
    	return node.importFile(filename);
    }  
    
    
    /*
     * Fill the MDS Event node with type information
     */
    private void setTypeInfo(TypeInfo[] ti) throws Exception
    {
        // Null or empty type info leaves the node unchanged.
        if (ti==null || ti.length==0) return;
    	
    	// set simple typeinfo
    	int[] base = new int[ti.length];
    	for (int i=0; i<ti.length; i++)
    		base[i] = ti[i].getBaseType();
    	// Base types for all fields are set first. The loop below then sets compound details per
    	// field index.
    	node.setTypeInfo(base);
    	
    	// set compound typeinfo
    	for (int i=0; i<ti.length; i++)
    	{
    		if (!ti[i].isPrimitive())
    			if (ti[i].isCardinality())
    				node.setArrayCardinality(i, ti[i].getOffset() - 1);
    			else
    				node.setTypeInfo(i, ti[i].getEmbeddedType());
    	}
    }
    
    private void init() throws Exception {
		
    	// Subscript 1 holds the event name, so this node addresses Event(eventName).
    	node.setSubscript(1, eventName);
  
    	// create indicies, if necessary
    	if (Generator.hasIndices(className, eventName))
    		MDSSessionJNI.callProcedure("start", "%apiXEP", new String[] {"Event."+eventName});
    	
		// set the projection rules into MDS Event object
		projection = Generator.getProjection(className, eventName);
		// setProjection is called even when the projection is null. Only isProjected records
		// whether messages are kept.
		if (projection != null && projection.length != 0)
			isProjected = true;
		
		node.setProjection(projection);
			 
		// property names are fetched but not used
		if (Generator.getPropertyNames(className, eventName) != null) {}
		
    	// fetch typeinfo	
    	typeInfo = Generator.getTypeInfo(className, eventName);
    	
    	// set typeinfo, if necessary
    	if (typeInfo != null) 
    	{
    		setTypeInfo(typeInfo);
    	}
    	
    	
    	// fetch filter
    	filter = Generator.getFilter(className, eventName);
		
    	// set filter string into the MDS Event object
    	if (filter != null) 
    	{
    		// If the filter compiles to null, no filter is set on the node.
    		byte[] binFilter = Filter.processFilter(filter, className, eventName);
    		if (binFilter != null) node.setFilter(binFilter);
    	}
	}
}
