package kd.bos.ext.fi.ai;

// Stand-in for the platform's data-check task plug-in interface.
public interface FIDataCheckTask {

    boolean execute();
}
