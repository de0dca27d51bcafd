/*
 * Tests the VcdStats command-line tool by writing VCD text to temporary files, running its main
 * entry with standard output captured, and checking either the printed lines or the exception
 * message. In the header, clk and clk2 share the identifier "!", so they are expected to report
 * the same activity.
 */
package vcd
import java.io.{ByteArrayOutputStream, File, PrintWriter}
import org.junit.Assert._
import org.junit.Test

class VcdStatsTest {
  private val header = Seq(
    "$timescale 1ns $end",
    "$scope module top $end",
    "$var wire 1 ! clk $end",
    "$var wire 1 # idle $end",
    "$scope module sub $end",
    "$var wire 4 \" bus [3:0] $end",
    "$var wire 1 ! clk2 $end",
    "$upscope $end",
    "$upscope $end",
    "$enddefinitions $end")

  private def vcdFile(lines: Seq[String]): String = {
    val f = File.createTempFile("wave", ".vcd")
    f.deleteOnExit()
    val w = new PrintWriter(f)
    try lines.foreach(w.println) finally w.close()
    f.getPath
  }

  private def run(args: String*): Seq[String] = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out) { VcdStats.main(args.toArray) }
    // Splitting on newlines and dropping empty strings keeps trailing or blank output lines from
    // becoming entries.
    out.toString.split("\n").filter(_.nonEmpty).toSeq
  }

  private def failure(f: => Unit): String =
    // fail throws an AssertionError, which is not an Exception, so it escapes this catch; the
    // empty string only satisfies the String result type.
    try { f; fail("no exception"); "" } catch { case e: Exception => e.getMessage }

  @Test def printsActivitiesOfEachSignal(): Unit = {
    // The blank line between timestamps is expected to be ignored, not rejected.
    val file = vcdFile(header ++ Seq("#5", "0!", "b0000 \"", "", "#1024", "1!", "b0101 \"", "#2048", "0!"))
    // Activity is the count of value lines per signal divided by the inclusive time span: clk has
    // 3 values over 2048 - 5 + 1 = 2044 units.
    val elapsed = 2048.0 - 5 + 1
    assertEquals(Seq(
      "[info] Time: 1024",
      "[info] Time: 2048",
      s"top.clk,${3 / elapsed}",
      "top.idle,0.0",
      s"top.sub.bus [3:0],${2 / elapsed}",
      s"top.sub.clk2,${3 / elapsed}"), run(file, "--activities"))
  }

  @Test def readsDeclarationsOnlyWithoutActivities(): Unit = {
    // The waveform is not read, so its unknown line does not fail.
    assertEquals(Seq(), run(vcdFile(header ++ Seq("#0", "x!"))))
  }

  @Test def failsOnUnknownLinesAndMissingArguments(): Unit = {
    // A $var line placed before any $scope is expected to be rejected.
    val badDefinition = vcdFile("$var reg 1 ! r $end" +: header)
    assertEquals("Found unexpected line '$var reg 1 ! r $end'", failure(run(badDefinition)))
    val badValue = vcdFile(header ++ Seq("#1", "x!"))
    assertEquals("Found unexpected line 'x!'", failure(run(badValue, "--activities")))
    assertEquals("Unable to parse command line arguments!", failure(run("--activities")))
  }
}
