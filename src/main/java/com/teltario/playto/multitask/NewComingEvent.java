package com.teltario.playto.multitask;

/**
 * Base for a named event; subclasses define what handleMessage does with its argument.
 */
public abstract class NewComingEvent {
	// name of event
	private String mName = null;

	// Constructor
    public NewComingEvent(String name) {
    	mName = name;
    }
    
	public String name() {
		return mName;
	}

	// invoke event
	public abstract void handleMessage(Object object);	
}
