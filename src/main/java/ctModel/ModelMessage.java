/*
 * Wraps a single immutable message type as a model message.
 */
package ctModel;

public class ModelMessage {

	public final ModelMessageType messageType;
			
	public ModelMessage(ModelMessageType mType) {
		this.messageType = mType;
	}
		
}
