package com.gpudb;

/** Stand-in for the database client API's list of worker nodes; the stand-in server has none apart from itself. */
public class WorkerList {
    private final GPUdb m_gpudb;

    public WorkerList(GPUdb gpudb) {
        m_gpudb = gpudb;
    }
}
