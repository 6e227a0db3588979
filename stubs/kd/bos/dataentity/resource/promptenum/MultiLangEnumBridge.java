// Stand-in for the platform's MultiLangEnumBridge: a text with its resource key; the text is its own translation.
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {
    private final String description;

    public MultiLangEnumBridge(String description, String key, String project) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
