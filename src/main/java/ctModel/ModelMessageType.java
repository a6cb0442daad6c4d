/*
 * Names the kinds of model message: an empty one and test completion.
 */
package ctModel;

public enum ModelMessageType {
	EMPTY,
	TEST_COMPLETE
}
