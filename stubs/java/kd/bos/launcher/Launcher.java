package kd.bos.launcher;

// Stand-in: the start.
public class Launcher {
    public static void main(String[] args) {
    }
}
