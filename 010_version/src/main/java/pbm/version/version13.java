/*
 * Marker annotation for id 6.7.1, listed compatible with vim version13 and pbm version12.
 */
package pbm.version;

import java.lang.annotation.Documented;

import vmodl.compatible;
import vmodl.versionId;
import vmodl.wsdlName;

@versionId("6.7.1")
@compatible({vim.version.version13.class, pbm.version.version12.class})
@Documented
@wsdlName("pbm")
public @interface version13 { }
