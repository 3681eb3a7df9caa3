/*
 * Ordered list of computer resources: addResource appends in call order, accepting duplicates and
 * null.
 */
package com._1c.license.activator.hard;

import java.util.ArrayList;
import java.util.List;

/**
 * Ресурсы компьютера, к которому привязана лицензия.
 */
public final class ComputerInfo
{
    private final List<CompResource> resources = new ArrayList<>();

    public void addResource(CompResource resource)
    {
        resources.add(resource);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<CompResource> getResources()
    {
        return resources;
    }
}
