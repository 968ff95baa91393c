/*
 * Lava.TypeIndex event: the inherited seq, type and symbol, plus a double level at position 4.
 */
package test.lava;

import com.selberix.xep.annotations.*;

@PersistentEvent(name = "Lava.TypeIndex", fields = {@Field(name = "seq", position = 1), @Field(name = "type", position = 2), @Field(name = "symbol", position = 3), @Field(name = "level", position = 4)})
public class TypeIndex extends Lava {
	double level;
}
