/*
 * The two kinds of change an InterfaceChangeEventData can report.
 */
package dalmeMex;

public enum InterfaceChangeEventTypes {
	
	InterfaceWasAdded,
	InterfaceWasRemoved
}
