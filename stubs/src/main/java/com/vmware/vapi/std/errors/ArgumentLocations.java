/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.std.errors;

import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;

import java.util.List;

/** Error data naming the argument at fault (e.g. "filter.type") and others involved. */
public class ArgumentLocations extends StructValue {

    public ArgumentLocations(String primary, List<String> secondary) {
        super("com.vmware.vapi.std.errors.argument_locations");
        setField("primary", primary);
        ListValue others = new ListValue();
        for (String location : secondary) {
            others.add(new StringValue(location));
        }
        setField("secondary", others);
    }
}
