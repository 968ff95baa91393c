/*
 * Lava.ModifyOrder event: the inherited seq, type and symbol, then a double price and an int size
 * at positions 4 and 5.
 */
package test.lava;

import com.selberix.xep.annotations.*;

@PersistentEvent(name = "Lava.ModifyOrder", fields = {@Field(name = "seq", position = 1), @Field(name = "type", position = 2), @Field(name = "symbol", position = 3), @Field(name = "price", position = 4), @Field(name = "size", position = 5)})
public class ModifyOrder extends Lava {
	double price;
	int size;
}
