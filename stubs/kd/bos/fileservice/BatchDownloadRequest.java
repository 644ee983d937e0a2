// Stand-in for the platform's batch download request; no job here builds one.
package kd.bos.fileservice;

public class BatchDownloadRequest {
}
