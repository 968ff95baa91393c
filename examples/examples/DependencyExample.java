/*
 * Builds a small graph of unsaved entities and gives its three orders to a DependencyResolver,
 * which works out the insert levels. The CacheObjectManager marks the one country with an id as
 * already saved. The program prints each level up to getMaxOrder, then the levels counting only
 * required links, then the objects left unresolved. Finally markAsDirty flags objects in a
 * DetachedObjectsManager, and each object is printed with its flag.
 */
package examples;

import com.privitec.runtime.CacheObjectManager;
import com.privitec.runtime.DependencyResolver;
import com.privitec.runtime.DetachedObjectsManager;

import jakarta.persistence.Embeddable;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Orders the inserts of a small persistence context: orders need their customer, a customer's
 * embedded address refers to a country, and two customers refer each other (an optional cycle).
 */
public class DependencyExample {
    @Entity
    public static class Country {
        String name;
        Country(String name) { this.name = name; }
        public String toString() { return "Country " + name; }
    }

    @Embeddable
    public static class Address {
        String city;
        /**
         * The link sits inside an embeddable, so a customer depends on its country only through
         * its embedded address.
         */
        @ManyToOne
        Country country;
        Address(String city, Country country) { this.city = city; this.country = country; }
    }

    @Entity
    public static class Customer {
        String name;
        @Embedded
        Address address;
        /**
         * Optional by default; Bob and Cid point at each other through it.
         */
        @ManyToOne
        Customer referredBy;
        /**
         * The order side owns the link, so o2, which has no customer field set, is reachable only
         * through ann.orders.
         */
        @OneToMany(mappedBy = "customer")
        List<Order> orders;
        Customer(String name) { this.name = name; }
        public String toString() { return "Customer " + name; }
    }

    @Entity
    public static class Order {
        int number;
        /**
         * A required link, so it also counts in the required-only levels.
         */
        @ManyToOne(optional = false)
        Customer customer;
        Order(int number) { this.number = number; }
        public String toString() { return "Order " + number + " of " + customer; }
    }

    public static void main(String[] args) throws Exception {
        CacheObjectManager om = new CacheObjectManager();
        Country saved = new Country("Portugal");
        // Giving the object an id makes it count as saved.
        om.setId(saved, 1);                        // saved already: no dependency
        Customer ann = new Customer("Ann");
        ann.address = new Address("Lisbon", new Country("Brazil"));
        Customer bob = new Customer("Bob"), cid = new Customer("Cid");
        bob.address = new Address("Porto", saved);
        bob.referredBy = cid;
        cid.referredBy = bob;                      // optional cycle
        Order o1 = new Order(1), o2 = new Order(2), o3 = new Order(3);
        o1.customer = ann;                         // o2's customer comes from ann.orders
        ann.orders = new ArrayList<>(Arrays.asList(o1, o2));
        o3.customer = bob;

        DependencyResolver resolver = new DependencyResolver(om);
        resolver.resolve(Arrays.asList(o1, o2, o3));
        // getMaxOrder is the highest level, hence <=.
        for (int i = 0; i <= resolver.getMaxOrder(); i++) {
            System.out.println("ordered " + i + ": " + resolver.getOrderedObjects(i));
        }
        for (int i = 0; i <= resolver.getMaxReqOrder(); i++) {
            System.out.println("required-only " + i + ": " + resolver.getOrderedObjectsRequired(i));
        }
        System.out.println("unresolved: " + resolver.getUnresolvedObjects());

        DetachedObjectsManager detached = new DetachedObjectsManager();
        // Records in the manager which of the resolved objects must be updated instead of
        // inserted; the loop below prints that flag for each object.
        resolver.markAsDirty(detached);
        for (Object o : Arrays.asList(ann, bob, cid, o1, o2, o3)) {
            System.out.println(o + (detached.isDirty(o) ? ": to update" : ""));
        }
    }
}
