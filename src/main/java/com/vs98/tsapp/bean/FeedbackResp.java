/*
 * Has the same shape as ChangePWDResp, a message plus a nested ParametersBean with one resources
 * string, but uses its own types.
 */
package com.vs98.tsapp.bean;

public class FeedbackResp {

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
     * Because this nested type is its own class, a ChangePWDResp.ParametersBean cannot be passed
     * to setParameters here.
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
