package com.talbevex.mobile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A stand-in from stubs/ run in its own process, as by hand; its first line says it is ready. */
final class Stub implements AutoCloseable {
    final Process process;
    final String firstLine;

    Stub(String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
                "-cp", "target/test-classes", mainClass));
        command.addAll(List.of(args));
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        firstLine = out.readLine();
        if (firstLine == null) throw new IllegalStateException(mainClass + " did not start");
        Thread drain = new Thread(() -> out.lines().forEach(line -> { }));
        drain.setDaemon(true);
        drain.start();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
