package pbm.version;

import java.lang.annotation.Documented;

import vmodl.compatible;
import vmodl.versionId;
import vmodl.wsdlName;

/**
 * Only the previous pbm entry is listed; unlike its neighbours, no vim version appears.
 */
@versionId("7.0.0.1")
@compatible(pbm.version.v7_0.class)
@Documented
@wsdlName("pbm")
public @interface v7_0_0_1 { }
