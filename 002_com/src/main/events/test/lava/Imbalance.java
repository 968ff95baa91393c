/*
 * Lava.Imbalance event: the inherited seq, type and symbol, plus an int size at position 4.
 */
package test.lava;

import com.selberix.xep.annotations.*;

@PersistentEvent(name = "Lava.Imbalance", fields = {@Field(name = "seq", position = 1), @Field(name = "type", position = 2), @Field(name = "symbol", position = 3), @Field(name = "size", position = 4)})
public class Imbalance extends Lava {
	int size;
}
