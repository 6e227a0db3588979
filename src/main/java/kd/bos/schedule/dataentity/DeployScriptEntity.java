/*
 * Deployable script: an id and its text, stored as one script row keyed by that id.
 */
package kd.bos.schedule.dataentity;

public class DeployScriptEntity extends AbstractDeployEntity {
    private String id;
    private String text;

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
