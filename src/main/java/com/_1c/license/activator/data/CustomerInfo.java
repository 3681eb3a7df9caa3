/*
 * Record of a license holder's name, e-mail, enterprise and postal address, filled through the
 * nested Builder. Each Builder method stores one string and returns the same builder, so calls
 * chain in any order. build passes the builder to the private constructor, which copies all
 * fourteen values as they stand at that moment. Any value never set stays null, and nothing checks
 * format, length or presence of a value.
 */
package com._1c.license.activator.data;

/**
 * Сведения о владельце лицензии.
 */
public final class CustomerInfo
{
    private final String firstName;

    private final String middleName;

    private final String lastName;

    private final String email;

    private final String enterprise;

    private final String country;

    private final String zipCode;

    private final String state;

    private final String area;

    private final String town;

    private final String street;

    private final String house;

    private final String building;

    private final String room;

    /**
     * The fields are final and String is immutable, so once built this object cannot change,
     * whatever happens to the builder later.
     */
    private CustomerInfo(Builder builder)
    {
        firstName = builder.firstName;
        middleName = builder.middleName;
        lastName = builder.lastName;
        email = builder.email;
        enterprise = builder.enterprise;
        country = builder.country;
        zipCode = builder.zipCode;
        state = builder.state;
        area = builder.area;
        town = builder.town;
        street = builder.street;
        house = builder.house;
        building = builder.building;
        room = builder.room;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public String getMiddleName()
    {
        return middleName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public String getEmail()
    {
        return email;
    }

    public String getEnterprise()
    {
        return enterprise;
    }

    public String getCountry()
    {
        return country;
    }

    public String getZipCode()
    {
        return zipCode;
    }

    public String getState()
    {
        return state;
    }

    public String getArea()
    {
        return area;
    }

    public String getTown()
    {
        return town;
    }

    public String getStreet()
    {
        return street;
    }

    public String getHouse()
    {
        return house;
    }

    public String getBuilding()
    {
        return building;
    }

    public String getRoom()
    {
        return room;
    }

    /**
     * Plain mutable state with no locking, so one builder should be filled from one thread at a
     * time.
     */
    public static final class Builder
    {
        private String firstName;

        private String middleName;

        private String lastName;

        private String email;

        private String enterprise;

        private String country;

        private String zipCode;

        private String state;

        private String area;

        private String town;

        private String street;

        private String house;

        private String building;

        private String room;

        /**
         * Calling a setter again replaces the earlier value; passing null clears it.
         */
        public Builder firstName(String firstName)
        {
            this.firstName = firstName;
            return this;
        }

        public Builder middleName(String middleName)
        {
            this.middleName = middleName;
            return this;
        }

        public Builder lastName(String lastName)
        {
            this.lastName = lastName;
            return this;
        }

        public Builder email(String email)
        {
            this.email = email;
            return this;
        }

        public Builder enterprise(String enterprise)
        {
            this.enterprise = enterprise;
            return this;
        }

        public Builder country(String country)
        {
            this.country = country;
            return this;
        }

        public Builder zipCode(String zipCode)
        {
            this.zipCode = zipCode;
            return this;
        }

        public Builder state(String state)
        {
            this.state = state;
            return this;
        }

        public Builder area(String area)
        {
            this.area = area;
            return this;
        }

        public Builder town(String town)
        {
            this.town = town;
            return this;
        }

        public Builder street(String street)
        {
            this.street = street;
            return this;
        }

        public Builder house(String house)
        {
            this.house = house;
            return this;
        }

        public Builder building(String building)
        {
            this.building = building;
            return this;
        }

        public Builder room(String room)
        {
            this.room = room;
            return this;
        }

        /**
         * Can be called more than once: each call gives a separate CustomerInfo holding the values
         * set so far, and later setter calls do not touch objects already built.
         */
        public CustomerInfo build()
        {
            return new CustomerInfo(this);
        }
    }
}
