/*
 * Tests DependencyResolver on small annotated object graphs. It sorts objects into save orders by
 * depth, with referenced objects before those that refer to them. It fills back references from
 * relationship collections. Objects caught in optional reference cycles, and those that depend on
 * them, go to a separate required ordering and are reported unresolved. A cycle of required
 * references throws. markAsDirty marks the objects it touched in a DetachedObjectsManager.
 */
package com.privitec.runtime;

import static org.junit.jupiter.api.Assertions.*;

import jakarta.persistence.Embeddable;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DependencyResolverTest {
    @Entity
    static class Tag {
    }

    /**
     * Embeddable, so an Address is stored inside its owner; its tag makes the owning customer
     * depend on the tag.
     */
    @Embeddable
    static class Address {
        @ManyToOne
        Tag tag;
        List<String> lines;
    }

    @Entity
    static class Customer {
        Address address;
        @ManyToOne
        Customer friend;
        /**
         * mappedBy names Order.customer, the field the resolver fills from this collection.
         */
        @OneToMany(mappedBy = "customer")
        List<Order> orders;
        Address[] addresses;

        private Customer() { // getReference makes shadows through a constructor it can't reach by default
        }
    }

    @Entity
    static class Order {
        @ManyToOne(optional = false)
        Customer customer;
    }

    /**
     * A required reference to its own class, so two parts pointing at each other form a cycle that
     * cannot be broken.
     */
    @Entity
    static class Part {
        @ManyToOne(optional = false)
        Part parent;
    }

    /**
     * With no orders the collection stays null, leaving nothing for the resolver to fill.
     */
    private static Customer customer(Order... orders) {
        Customer c = new Customer();
        c.orders = orders.length == 0 ? null : new ArrayList<>(Arrays.asList(orders));
        return c;
    }

    private static Order order(Customer c) {
        Order o = new Order();
        o.customer = c;
        return o;
    }

    private static DependencyResolver resolve(CacheObjectManager om, Object... objects) throws Exception {
        DependencyResolver r = new DependencyResolver(om);
        r.resolve(Arrays.asList(objects));
        return r;
    }

    @Test
    void ordersContextByDependencyDepth() throws Exception {
        Order o = new Order();
        Customer c = customer(o);
        c.address = new Address();
        c.address.tag = new Tag();
        // the order's required customer is known only from the customer's relationship collection
        DependencyResolver r = resolve(new CacheObjectManager(), o, c);

        // Depths traced: tag 0, customer 1 through its address, order 2 through its required
        // customer.
        assertEquals(2, r.getMaxOrder());
        assertEquals(Set.of(c.address.tag), r.getOrderedObjects(0));
        assertEquals(Set.of(c), r.getOrderedObjects(1));
        assertEquals(Set.of(o), r.getOrderedObjects(2));
        assertSame(c, o.customer);
        // With no cycle the required ordering is empty (-1) and there are no unresolved objects.
        assertEquals(-1, r.getMaxReqOrder());
        assertNull(r.getUnresolvedObjects());
    }

    @Test
    void serialElementsDependOnTheirUnsavedObjects() throws Exception {
        Customer c = customer();
        Address a = new Address();
        a.tag = new Tag();
        a.lines = List.of("x");
        c.addresses = new Address[] {a};
        DependencyResolver r = resolve(new CacheObjectManager(), c);
        // The tag inside an array element of Address counts like a direct reference; the list of
        // strings adds nothing.
        assertEquals(Set.of(a.tag), r.getOrderedObjects(0));
        assertEquals(Set.of(c), r.getOrderedObjects(1));
    }

    @Test
    void savedReferencesAndDiscoveryOrder() throws Exception {
        CacheObjectManager om = new CacheObjectManager();
        Customer saved = customer();
        om.setId(saved, 7);
        Customer shadow = (Customer)om.getReference(Customer.class, 8);
        shadow.friend = customer();
        Order o1 = order(saved), o2 = order(shadow);
        DependencyResolver r = resolve(om, o1, o2);
        assertEquals(0, r.getMaxOrder());
        // The object with id 7 and the shadow for id 8 add no depth, so both orders sit at 0; the
        // shadow's unsaved friend appears in no order.
        assertEquals(List.of(saved, o1, o2), new ArrayList<>(r.getOrderedObjects(0)));

        // same-class objects keep discovery order, also when one is reached twice in a round
        Customer c1 = customer(), c2 = customer();
        Order a = order(c1), b = order(c2), c = order(c1);
        r = resolve(new CacheObjectManager(), a, b, c);
        // c1 is reached from both a and c but is listed once, at its first discovery.
        assertEquals(List.of(c1, c2), new ArrayList<>(r.getOrderedObjects(0)));
        assertEquals(List.of(a, b, c), new ArrayList<>(r.getOrderedObjects(1)));
        Tag t1 = new Tag(), t2 = new Tag(), t3 = new Tag();
        r = resolve(new CacheObjectManager(), t3, t1, t2);
        assertEquals(List.of(t3, t1, t2), new ArrayList<>(r.getOrderedObjects(0)));
    }

    @Test
    void cycles() throws Exception {
        Customer c1 = customer(), c2 = customer();
        c1.friend = c2;
        c2.friend = c1;
        Order o = order(c1);
        Tag t = new Tag();
        DependencyResolver r = resolve(new CacheObjectManager(), o, t);
        // Only the tag is outside the cycle, so the normal ordering stops at 0.
        assertEquals(Set.of(t), r.getOrderedObjects(0));
        assertEquals(0, r.getMaxOrder());
        assertEquals(1, r.getMaxReqOrder());
        // The friends cycle fills required order 0, and the order that needs c1 comes after it at
        // 1.
        assertEquals(Set.of(c1, c2), r.getOrderedObjectsRequired(0));
        assertEquals(Set.of(o), r.getOrderedObjectsRequired(1));
        assertEquals(Set.of(c1, c2, o), r.getUnresolvedObjects());

        Part p1 = new Part(), p2 = new Part();
        p1.parent = p2;
        p2.parent = p1;
        assertThrows(IllegalStateException.class, () -> resolve(new CacheObjectManager(), p1));
    }

    @Test
    void backReferencesAndDirtyMarks() throws Exception {
        Customer other = customer();
        Order empty = new Order(), taken = order(other);
        Customer c = customer(empty, taken);
        Customer loop = customer(), mate = customer();
        loop.friend = mate;
        mate.friend = loop;
        DependencyResolver r = resolve(new CacheObjectManager(), c, loop);
        // The order with no customer gets the collection's owner, while the one already pointing
        // at other keeps it; the collection is then set to null.
        assertSame(c, empty.customer);
        assertSame(other, taken.customer);
        assertNull(c.orders);

        DetachedObjectsManager detached = new DetachedObjectsManager();
        // Marked dirty: c, whose collection was resolved, and other, the customer of the order
        // that kept it; the orders and the cycle pair are not marked.
        r.markAsDirty(detached);
        assertTrue(detached.isDirty(c));
        assertTrue(detached.isDirty(other));
        assertFalse(detached.isDirty(empty));
        assertFalse(detached.isDirty(loop));
        assertFalse(detached.isDirty(mate));
    }
}
