/*
 * Stand-in for the platform's application model: the type and instance of a configurable object.
 */
package com.bje.cp.sys.config;

public class DefaultCPConfigurable {
    private final String type;
    private final String instanceId;

    public DefaultCPConfigurable(String type, String instanceId) {
        this.type = type;
        this.instanceId = instanceId;
    }

    public String getType() {
        return type;
    }

    public String getInstanceId() {
        return instanceId;
    }
}
