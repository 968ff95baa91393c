/*
 * Persists the Lava.AddOrder event: the three inherited Lava fields at positions 1 to 3, then
 * side, price and size at 4 to 6.
 */
package test.lava;

import com.selberix.xep.annotations.*;

@PersistentEvent(name = "Lava.AddOrder", fields = {@Field(name = "seq", position = 1), @Field(name = "type", position = 2), @Field(name = "symbol", position = 3), @Field(name = "side", position = 4), @Field(name = "price", position = 5), @Field(name = "size", position = 6)})
public class AddOrder extends Lava {
	String side;
	double price;
	int size;
}
