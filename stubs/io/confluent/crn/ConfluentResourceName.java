/*
 * Stand-in for the resource-name package, which no registry serves: a name of the form
 * crn://<authority>/<type>=<name>/..., its elements in the order they were added.
 */
package io.confluent.crn;

import java.util.ArrayList;
import java.util.List;

public final class ConfluentResourceName {
    private final String text;

    private ConfluentResourceName(String text) {
        this.text = text;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return text;
    }

    public static final class Builder {
        private String authority;
        private final List<String[]> elements = new ArrayList<>();

        private Builder() {
        }

        public Builder setAuthority(String authority) {
            this.authority = authority;
            return this;
        }

        public Builder addElement(String type, String name) {
            elements.add(new String[] {type, name});
            return this;
        }

        /**
         * @throws CrnSyntaxException for an empty authority, type or name, or one holding '/' or '='.
         */
        public ConfluentResourceName build() throws CrnSyntaxException {
            StringBuilder text = new StringBuilder("crn://").append(checked("authority", authority));
            for (String[] element : elements) {
                text.append('/').append(checked("type", element[0])).append('=').append(checked("name", element[1]));
            }
            return new ConfluentResourceName(text.toString());
        }

        private static String checked(String part, String value) throws CrnSyntaxException {
            if (value == null || value.isEmpty() || value.contains("/") || value.contains("=")) {
                throw new CrnSyntaxException("Invalid " + part + " in resource name: '" + value + "'");
            }
            return value;
        }
    }
}
