package pbm.version;

import java.lang.annotation.Documented;

import vmodl.versionId;
import vmodl.wsdlName;

/**
 * The oldest pbm entry that the later ones name; it lists no earlier version.
 */
@versionId("6.5")
@Documented
@wsdlName("pbm")
public @interface version11 { }
