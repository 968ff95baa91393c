/*
 * Lava.DeleteOrder event that persists only the seq, type and symbol fields inherited from Lava.
 */
package test.lava;

import com.selberix.xep.annotations.*;

@PersistentEvent(name = "Lava.DeleteOrder", fields = {@Field(name = "seq", position = 1), @Field(name = "type", position = 2), @Field(name = "symbol", position = 3)})
public class DeleteOrder extends Lava {
}
