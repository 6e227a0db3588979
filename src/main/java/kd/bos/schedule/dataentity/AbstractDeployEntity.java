/*
 * Base type that lets one deploy list hold both schedule and script entities.
 */
package kd.bos.schedule.dataentity;

public abstract class AbstractDeployEntity {
}
