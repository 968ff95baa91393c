/*
 * Persists ESA.AstroElementary events: an int code at position 1, marked index = true, then the
 * strings a to e at positions 2 to 6.
 */
package test.esa;

import com.selberix.xep.annotations.*;

@PersistentEvent(name = "ESA.AstroElementary", fields = {@Field(name = "code", position = 1, index = true),
		@Field(name = "a", position = 2),
		@Field(name = "b", position = 3),
		@Field(name = "c", position = 4),
		@Field(name = "d", position = 5),
		@Field(name = "e", position = 6)})
public class AstroElementary {
	int code;
	String a, b, c, d, e;
}
