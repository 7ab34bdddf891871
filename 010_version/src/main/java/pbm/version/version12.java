/*
 * Marker annotation for id 6.7, listed compatible with vim version12 and pbm version11.
 */
package pbm.version;

import java.lang.annotation.Documented;

import vmodl.compatible;
import vmodl.versionId;
import vmodl.wsdlName;

@versionId("6.7")
@compatible({vim.version.version12.class, pbm.version.version11.class})
@Documented
@wsdlName("pbm")
public @interface version12 { }
