/*
 * Holds an error-style payload: a top-level message, an int code, a trace string, a list of
 * ErrorsBean entries and a list of ParametersBeanX entries. Each ErrorsBean in turn carries its
 * own message and a list of ErrorsBean.ParametersBean. The two parameter types hold the same three
 * strings (resources, fieldName and fieldValue) yet are distinct classes, so a list of one cannot
 * be set where the other is expected. All of these objects are mutable and unvalidated and keep
 * list references as given, and toString at each level delegates to the nested objects' toString.
 */
package com.vs98.tsapp.bean;

import java.util.List;

public class Object400 {

    private String message;
    /**
     * Reads 0 until set; no range is checked.
     */
    private int code;
    /**
     * Stored as one string; nothing here splits or parses it.
     */
    private String trace;
    private List<ErrorsBean> errors;
    private List<ParametersBeanX> parameters;

    public int getCode() {
        return code;
    }

    public List<ErrorsBean> getErrors() {
        return errors;
    }

    public String getMessage() {
        return message;
    }

    public List<ParametersBeanX> getParameters() {
        return parameters;
    }

    public String getTrace() {
        return trace;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setErrors(List<ErrorsBean> errors) {
        this.errors = errors;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setParameters(List<ParametersBeanX> parameters) {
        this.parameters = parameters;
    }

    public void setTrace(String trace) {
        this.trace = trace;
    }

    @Override
    public String toString() {
        // For example, message "x", code 2, a null trace, one error and no parameters prints
        // Object400{message='x', code=2, trace='null', errors=[ErrorsBean{message=...,
        // parameters=...}], parameters=null}, where the brackets come from the list's own
        // toString.
        return "Object400{" +
                "message='" + message + '\'' +
                ", code=" + code +
                ", trace='" + trace + '\'' +
                ", errors=" + errors +
                ", parameters=" + parameters +
                '}';
    }

    /**
     * A top-level parameter entry; the errors' nested ParametersBean has the same fields, so code
     * that reads both must handle them as two separate types.
     */
    public static class ParametersBeanX {

        private String resources;
        private String fieldName;
        private String fieldValue;

        public String getFieldName() {
            return fieldName;
        }

        public String getFieldValue() {
            return fieldValue;
        }

        public String getResources() {
            return resources;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public void setFieldValue(String fieldValue) {
            this.fieldValue = fieldValue;
        }

        public void setResources(String resources) {
            this.resources = resources;
        }

        @Override
        public String toString() {
            return "ParametersBeanX{" +
                    "resources='" + resources + '\'' +
                    ", fieldName='" + fieldName + '\'' +
                    ", fieldValue='" + fieldValue + '\'' +
                    '}';
        }
    }

    /**
     * One error entry; its parameters list is separate from the top-level one and is not merged
     * with it.
     */
    public static class ErrorsBean {

        private String message;
        private List<ParametersBean> parameters;

        public String getMessage() {
            return message;
        }

        public List<ParametersBean> getParameters() {
            return parameters;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setParameters(List<ParametersBean> parameters) {
            this.parameters = parameters;
        }

        @Override
        public String toString() {
            return "ErrorsBean{" +
                    "message='" + message + '\'' +
                    ", parameters=" + parameters +
                    '}';
        }

        /**
         * Nested two levels deep, so its full name is Object400.ErrorsBean.ParametersBean.
         */
        public static class ParametersBean {

            private String resources;
            private String fieldName;
            private String fieldValue;

            public String getFieldName() {
                return fieldName;
            }

            public String getFieldValue() {
                return fieldValue;
            }

            public String getResources() {
                return resources;
            }

            public void setFieldName(String fieldName) {
                this.fieldName = fieldName;
            }

            public void setFieldValue(String fieldValue) {
                this.fieldValue = fieldValue;
            }

            public void setResources(String resources) {
                this.resources = resources;
            }

            @Override
            public String toString() {
                // Prints with the prefix ParametersBean and the same three quoted fields that
                // ParametersBeanX prints.
                return "ParametersBean{" +
                        "resources='" + resources + '\'' +
                        ", fieldName='" + fieldName + '\'' +
                        ", fieldValue='" + fieldValue + '\'' +
                        '}';
            }
        }
    }
}
