/*
 * Lava.OpeningReport event: the inherited seq, type and symbol, then a double price at position 4.
 */
package test.lava;

import com.selberix.xep.annotations.*;

@PersistentEvent(name = "Lava.OpeningReport", fields = {@Field(name = "seq", position = 1), @Field(name = "type", position = 2), @Field(name = "symbol", position = 3), @Field(name = "price", position = 4)})
public class OpeningReport extends Lava {
	double price;
}
