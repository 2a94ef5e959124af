/*
 * Abstract holder that adds nothing beyond the members it inherits from RuntimeChecks.
 */
package text;

import runtime.RuntimeChecks;

public abstract class Text extends RuntimeChecks {
}
