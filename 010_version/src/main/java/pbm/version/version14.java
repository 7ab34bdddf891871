/*
 * Marker annotation for id 6.7.2, compatible with vim version14 and pbm version13; v7_0 lists it
 * too.
 */
package pbm.version;

import java.lang.annotation.Documented;

import vmodl.compatible;
import vmodl.versionId;
import vmodl.wsdlName;

@versionId("6.7.2")
@compatible({vim.version.version14.class, pbm.version.version13.class})
@Documented
@wsdlName("pbm")
public @interface version14 { }
