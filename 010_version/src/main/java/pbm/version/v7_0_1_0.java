package pbm.version;

import java.lang.annotation.Documented;

import vmodl.compatible;
import vmodl.versionId;
import vmodl.wsdlName;

/**
 * Pairs the vim version with the same number and the previous pbm entry, 7.0.0.1.
 */
@versionId("7.0.1.0")
@compatible({vim.version.v7_0_1_0.class, pbm.version.v7_0_0_1.class})
@Documented
@wsdlName("pbm")
public @interface v7_0_1_0 { }
