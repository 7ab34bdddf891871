/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.internal.data;

import com.vmware.vapi.data.DataValue;

/** A rule a structure's data value must keep. */
public interface ConstraintValidator {

    void validate(DataValue value);
}
