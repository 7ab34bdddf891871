package pbm.version;

import java.lang.annotation.Documented;

import vmodl.compatible;
import vmodl.versionId;
import vmodl.wsdlName;

@versionId("7.0.3.0")
@compatible({vim.version.v7_0_3_0.class, pbm.version.v7_0_2_0.class})
@Documented
@wsdlName("pbm")
public @interface v7_0_3_0 { }
