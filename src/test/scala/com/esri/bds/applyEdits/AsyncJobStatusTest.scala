/*
 * Exercises AsyncJobStatus's job store: creating jobs, updating status, time, result and result
 * URL, then cancelling and deleting. Calls with an unknown or null id are expected to do nothing
 * and to read back null. Other jobs must stay untouched throughout. The file test writes a result
 * through directories that do not exist yet, then overwrites it.
 */
package com.esri.bds.applyEdits

import java.io.File
import java.nio.file.Files

import com.esri.bds.applyEdits.AsyncJobStatus._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class AsyncJobStatusTest {

  @Test def jobLifecycle(): Unit = {
    val id = createJob
    val other = createJob
    val created = getAsyncJobStatusResult(id)
    // A new job is Pending, its last-updated time equals its submission time, and its result and
    // result URL are empty strings.
    assertEquals((Pending, created.submissionTime, "", ""), (getJobStatus(id), created.lastUpdatedTime, getJobResult(id), getJobResultUrl(id)))
    updateJobStatus(id, Executing)
    updateJobLastUpdatedTime(id, 42L)
    // The result is passed as an Int and is expected to read back as the string "7".
    setJobResult(id, 7)
    setJobResultUrl(id, "jobs/result.json")
    assertEquals((Executing, 42L, "7", "jobs/result.json"), (getJobStatus(id), getAsyncJobStatusResult(id).lastUpdatedTime, getJobResult(id), getJobResultUrl(id)))
    // Updates must change the same result object that was read before them, not replace it.
    assertSame(created, getAsyncJobStatusResult(id))
    cancelJob(id)
    assertEquals(Canceled, getJobStatus(id))
    assertEquals(Pending, getJobStatus(other))
    deleteJob(id)
    assertNull(getAsyncJobStatusResult(id))
    // unknown and null ids are ignored
    for (unknown <- Seq(id, null)) {
      updateJobStatus(unknown, Failed)
      updateJobLastUpdatedTime(unknown, 1L)
      setJobResult(unknown, "x")
      setJobResultUrl(unknown, "x")
      cancelJob(unknown)
      deleteJob(unknown)
      assertNull(getJobStatus(unknown))
      assertNull(getJobResult(unknown))
      assertNull(getJobResultUrl(unknown))
    }
    assertEquals(Pending, getJobStatus(other))
  }

  @Test def filesOnDisk(): Unit = {
    // Neither a nor b exists under the new temp directory when the first write runs.
    val file = new File(Files.createTempDirectory("t8jobs").toFile, "a/b/result.json")
    assertTrue(writeFileToDisk(file, """{"success": true, "long": 1}"""))
    // The second write must succeed and replace the content, not append to it.
    assertTrue(writeFileToDisk(file, """{"success": false}"""))
    assertEquals("""{"success": false}""", getFileFromDisk(file))
  }
}
