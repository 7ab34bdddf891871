package pbm.version;

import java.lang.annotation.Documented;

import vmodl.compatible;
import vmodl.versionId;
import vmodl.wsdlName;

/**
 * The pbm entry listed here is version14 (id 6.7.2), linking the numbered names to the dotted
 * ones.
 */
@versionId("7.0.0.0")
@compatible({vim.version.v7_0.class, pbm.version.version14.class})
@Documented
@wsdlName("pbm")
public @interface v7_0 { }
