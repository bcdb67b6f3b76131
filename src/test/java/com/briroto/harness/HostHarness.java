package com.briroto.harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs the commands file named by -Dcommands against the server replacement.
 * mvn -B test -Dtest=HostHarness -Dcommands=examples/start.txt
 */
@RunWith(RobolectricTestRunner.class)
public class HostHarness
{
    @Test
    public void run() throws Exception
    {
        stubs.StubServer server = stubs.StubServer.start("stubs/seed.json");
        Host host = new Host(System.out);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands", "examples/start.txt"))))
        {
            // ${host} stands for the server replacement's address
            host.run(line.replace("${host}", server.host()));
        }
        host.waitSeconds(1);
    }
}
