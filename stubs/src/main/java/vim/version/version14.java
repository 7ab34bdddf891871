/* Stand-in for the maker's VMODL binding library: only what this project calls. */
package vim.version;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface version14 {}
