package com.esri.bds.applyEdits

import java.io.{File, FileWriter, IOException}
import java.util.concurrent.ConcurrentHashMap

import com.esri.arcgis.bds.{SafeCast, UUIDUtils}
import org.apache.commons.logging.LogFactory

object AsyncJobStatus extends Enumeration {
  private val log =  LogFactory.getLog(AsyncJobStatus.getClass)

  def build(submissionTime: Long, lastUpdatedTime: Long, status: AsyncJobStatus.Status): AsyncJobStatus =
    new AsyncJobStatus(submissionTime,lastUpdatedTime,status,"","")

  type Status = Value
  val Pending = Value
  val Executing = Value
  val Completed = Value
  val Failed = Value
  val Canceled = Value

  /**
   * Records live only in this in-memory map and are changed in place through their vars. Any
   * record handed out by getAsyncJobStatusResult sees later updates.
   */
  private val jobs = new ConcurrentHashMap[String, AsyncJobStatus]()

  /**
   * Creates a job and generates an identifier.
   * @return Job id.
   */
  def createJob: String = {
    var jobId = UUIDUtils.generateUUID()
    var currentTime = System.currentTimeMillis()
    // A new job starts Pending, with submission and last-updated times equal and empty result and
    // URL.
    val jobStatus = AsyncJobStatus.build(currentTime, currentTime, AsyncJobStatus.Pending)
    jobs.put(jobId, jobStatus)
    jobId
  }

  /**
   * Updates the status of a job to the specified status
   */
  def updateJobStatus(jobId: String, status: AsyncJobStatus.Status): Unit = {
    // A null or unknown id is ignored without error. The other setters follow the same rule.
    if (jobId == null)
      return;
    var jobStatus = jobs.get(jobId)
    if (jobStatus == null)
      return
    // This does not touch lastUpdatedTime. Callers must call updateJobLastUpdatedTime separately.
    jobStatus.status = status
  }

  /**
   * Gets the AsyncJobStatus.status (job status) for the specified job
   */
  def getJobStatus(jobId: String): AsyncJobStatus.Status = {
    if (jobId == null)
      // Null here means either a null id or no such job. Callers cannot tell the two apart.
      return null
    var jobStatus = jobs.get(jobId)
    if (jobStatus == null)
      return null;
    jobStatus.status
  }

  def getAsyncJobStatusResult(jobId: String): AsyncJobStatus =
  {
    if (jobId == null)
      return null
    var jobStatus = jobs.get(jobId)
    if (jobStatus == null)
      return null;
    jobStatus
  }


  /**
   * Updates the lastUpdatedTime (long) for the specified job
   */
  def updateJobLastUpdatedTime(jobId: String,lastUpdatedTime: Long): Unit = {
    if (jobId == null)
      return;
    var jobStatus = jobs.get(jobId)
    if (jobStatus == null)
      return
    jobStatus.lastUpdatedTime = lastUpdatedTime
  }

  def setJobResult(jobId: String,result: Any): Unit = {
    if (jobId == null)
      return;
    var jobStatus = jobs.get(jobId)
    if (jobStatus == null)
      return
    jobStatus.jobResult = SafeCast.anyAsString(result)
  }

  def getJobResult(jobId: String): Any =
  {
    if (jobId == null)
      return null;
    var jobStatus = jobs.get(jobId)
    if (jobStatus == null)
      return null
    jobStatus.jobResult
  }

  def setJobResultUrl(jobId: String,url: String): Unit = {
    if (jobId == null)
      return;
    var jobStatus = jobs.get(jobId)
    if (jobStatus == null)
      return
    jobStatus.resultUrl = url
  }

  def getJobResultUrl(jobId: String): Any =
  {
    if (jobId == null)
      return null;
    var jobStatus = jobs.get(jobId)
    if (jobStatus == null)
      return null
    jobStatus.resultUrl
  }

  /**
   * Updates a job's status to canceled with the specified job id
   */
  def cancelJob(jobId: String): Unit = {
    if (jobId == null)
      return ;
    var jobStatus = jobs.get(jobId)
    if (jobStatus == null)
      return;
    // This sets Canceled whatever the current status is, including Completed or Failed.
    jobStatus.status = AsyncJobStatus.Canceled
  }

  /**
   * Deletes the specified async job
   */
  def deleteJob(jobId: String):Unit =
  {
    if (jobId != null && jobs.containsKey(jobId))
    {
      jobs.remove(jobId)
    }
  }

  def writeFileToDisk(absoluteFilePath: File, fileContents: String): Boolean = {
    // Missing parent directories are created first. FileWriter then replaces any existing file
    // content.
    absoluteFilePath.getParentFile().mkdirs()
    val fileWriter = new FileWriter(absoluteFilePath)
    try {
      fileWriter.write(fileContents)
    } catch {
      case ioError: IOException => {
        log.error("Error while trying to write to file " +  absoluteFilePath, ioError)
        // The error is rethrown after logging, so true is returned only when the write succeeded.
        throw ioError
      }
    }
    finally {
      // The writer is closed on both success and failure.
      fileWriter.close()
    }
    true
  }

  def getFileFromDisk(absoluteFilePath: File): String = {
    try {
      val source = scala.io.Source.fromFile(absoluteFilePath)
      try source.mkString finally source.close()
    } catch {
      case unknown: Error => {
        log.error("Error while trying to read from file " + absoluteFilePath, unknown)
        throw unknown
      }
    }
  }
}

/**
 * Represents the status of an asynchronous job.
 * The submissionTime(long) is the time the job was submitted
 * The lastUpdatedTime(long) is the last time the job's status was updated.
 * The status(AsyncJobStatus.Status) is one of Pending, Executing, Completed, Failed, or Canceled
 * The jobResult(String) is a string containing the result of the job
 */
case class AsyncJobStatus(
                           submissionTime: Long,
                           var lastUpdatedTime: Long,
                           var status: AsyncJobStatus.Status,
                           var jobResult: String,
                           var resultUrl: String){}
