/*
 * Record of one license request: when it was made, a serial, the current and previous PIN, and the
 * computer and customer it is for, filled through the nested Builder and fixed at build. Any value
 * never set stays null.
 */
package com._1c.license.activator.data;

import com._1c.license.activator.hard.ComputerInfo;

import java.util.Date;

/**
 * Запрос лицензии.
 */
public final class LicenseRequest
{
    /**
     * A mutable Date kept by reference; changing it after build changes this request's time.
     */
    private final Date time;

    private final String serial;

    private final String pin;

    private final String previousPin;

    /**
     * Kept by reference: ComputerInfo lets resources be added at any time, so resources added
     * after build show up through getComputer.
     */
    private final ComputerInfo computer;

    private final CustomerInfo customer;

    private LicenseRequest(Builder builder)
    {
        time = builder.time;
        serial = builder.serial;
        pin = builder.pin;
        // The builder names this value prevPin; here it becomes previousPin.
        previousPin = builder.prevPin;
        computer = builder.computer;
        customer = builder.customer;
    }

    public Date getTime()
    {
        return time;
    }

    public String getSerial()
    {
        return serial;
    }

    public String getPin()
    {
        return pin;
    }

    public String getPreviousPin()
    {
        return previousPin;
    }

    public ComputerInfo getComputer()
    {
        return computer;
    }

    public CustomerInfo getCustomer()
    {
        return customer;
    }

    public static final class Builder
    {
        private Date time;

        private String serial;

        private String pin;

        private String prevPin;

        private ComputerInfo computer;

        private CustomerInfo customer;

        public Builder time(Date time)
        {
            this.time = time;
            return this;
        }

        public Builder serial(String serial)
        {
            this.serial = serial;
            return this;
        }

        public Builder pin(String pin)
        {
            this.pin = pin;
            return this;
        }

        public Builder prevPin(String prevPin)
        {
            this.prevPin = prevPin;
            return this;
        }

        public Builder computer(ComputerInfo computer)
        {
            this.computer = computer;
            return this;
        }

        public Builder customer(CustomerInfo customer)
        {
            this.customer = customer;
            return this;
        }

        /**
         * Each call gives a new request with the values set so far, so one builder can produce
         * several requests that differ only in later setter calls.
         */
        public LicenseRequest build()
        {
            return new LicenseRequest(this);
        }
    }
}
