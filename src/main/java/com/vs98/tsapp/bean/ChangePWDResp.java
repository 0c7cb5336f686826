/*
 * Pairs a message string with a nested ParametersBean that holds a single resources string; both
 * are plain fields with getters and setters.
 */
package com.vs98.tsapp.bean;

public class ChangePWDResp {

    private String message;
    private ParametersBean parameters;

    public String getMessage() {
        return message;
    }

    public ParametersBean getParameters() {
        return parameters;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setParameters(ParametersBean parameters) {
        this.parameters = parameters;
    }

    /**
     * This nested type is distinct from the same-shaped ones in other response classes, so their
     * instances are not interchangeable.
     */
    public static class ParametersBean {

        private String resources;

        public String getResources() {
            return resources;
        }

        public void setResources(String resources) {
            this.resources = resources;
        }
    }
}
