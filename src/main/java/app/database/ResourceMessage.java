package app.database;

/**
 * Resource Message fields.
 */
public class ResourceMessage {
    /**
     * Holds the array passed to setPayload itself. Later changes to that array show up here, and
     * getPayload hands back the same array.
     */
    private byte[] payload = null;
    /**
     * A primitive int, so an unset priority reads as 0. No range is checked.
     */
    private int priority;
    /**
     * Every text field starts as null and is kept exactly as given.
     */
    private String sender = null;
    private String recipient = null;
    private String subject = null;
    private String body = null;
    private String header = null;
    private String footer = null;
    private String attachment = null;
    private String tag = null;
    private String category = null;
    private String channel = null;
    private String origin = null;

    public String getFooter() {
        return footer;
    }

    public String getHeader() {
        return header;
    }

    public int getPriority() {
        return priority;
    }

    public String getAttachment() {
        return attachment;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public byte[] getPayload() {
        return payload;
    }

    public String getTag() {
        return tag;
    }

    public String getOrigin() {
        return origin;
    }

    public String getRecipient() {
        return recipient;
    }

    public String getCategory() {
        return category;
    }

    public String getChannel() {
        return channel;
    }

    public String getSender() {
        return sender;
    }

    /**
     * All setters return this, so a message can be assembled in a single chain in any order.
     */
    public ResourceMessage setFooter(String footer) {
        this.footer = footer;
        return this;
    }

    public ResourceMessage setHeader(String header) {
        this.header = header;
        return this;
    }

    public ResourceMessage setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public ResourceMessage setAttachment(String attachment) {
        this.attachment = attachment;
        return this;
    }

    public ResourceMessage setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public ResourceMessage setOrigin(String origin) {
        this.origin = origin;
        return this;
    }

    public ResourceMessage setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public ResourceMessage setBody(String body) {
        this.body = body;
        return this;
    }

    public ResourceMessage setPayload(byte[] payload) {
        this.payload = payload;
        return this;
    }

    public ResourceMessage setRecipient(String recipient) {
        this.recipient = recipient;
        return this;
    }

    public ResourceMessage setCategory(String category) {
        this.category = category;
        return this;
    }

    public ResourceMessage setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public ResourceMessage setSender(String sender) {
        this.sender = sender;
        return this;
    }
}
