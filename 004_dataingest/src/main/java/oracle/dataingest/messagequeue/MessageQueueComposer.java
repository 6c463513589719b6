/*
 * Supplies the MessageQueue that holds copy progress for its implementer.
 */
package oracle.dataingest.messagequeue;

public interface MessageQueueComposer {
    
    public MessageQueue getMessageQueue();

}
