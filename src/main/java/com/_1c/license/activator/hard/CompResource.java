/*
 * Name-value pair for one computer resource, built through the nested Builder; either part stays
 * null if never set.
 */
package com._1c.license.activator.hard;

/**
 * Ресурс компьютера: имя и значение.
 */
public final class CompResource
{
    private final String name;

    private final String value;

    private CompResource(Builder builder)
    {
        name = builder.name;
        value = builder.value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public static final class Builder
    {
        private String name;

        private String value;

        public Builder name(String name)
        {
            this.name = name;
            return this;
        }

        public Builder value(String value)
        {
            this.value = value;
            return this;
        }

        /**
         * The pair is fixed once built; later setter calls only affect the next build.
         */
        public CompResource build()
        {
            return new CompResource(this);
        }
    }
}
