/*
 * Pairs a message string with a nested ParametersBean that holds two name/value pairs, the first
 * value a String and the second an int. Neither class overrides toString, so printing one gives
 * Object's default form.
 */
package com.vs98.tsapp.bean;

public class ResetPWDResp {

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
     * A separate type from the ParametersBean classes of ChangePWDResp and FeedbackResp, which
     * hold only resources.
     */
    public static class ParametersBean {

        private String fieldName;
        private String fieldValue;
        private String field2Name;
        /**
         * Unlike fieldValue this is an int, so it reads 0 when never set and cannot hold null.
         */
        private int field2Value;

        public String getField2Name() {
            return field2Name;
        }

        public int getField2Value() {
            return field2Value;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getFieldValue() {
            return fieldValue;
        }

        public void setField2Name(String field2Name) {
            this.field2Name = field2Name;
        }

        public void setField2Value(int field2Value) {
            this.field2Value = field2Value;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public void setFieldValue(String fieldValue) {
            this.fieldValue = fieldValue;
        }
    }
}
