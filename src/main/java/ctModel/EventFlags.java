package ctModel;

/**
 * Flags raised by a model object to signify an event to the GUI.
 *
 */
public enum EventFlags {
    /**
     * ordinal() indexes CableTesterModel.flags, so reordering or inserting entries changes which
     * property each flag uses.
     */
    None,
	Fault,			// Set when an error occurs
	Report,			// Generate a report
	Complete,		// Test completed
	ModelUpdate	// toggled whenever modelData changes
}
