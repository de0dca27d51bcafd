package vcd
import scala.collection.mutable.{HashMap}
import scala.io.Source

// Command line arguments
class CLIOptions private[vcd] (
    // VCD file
    val vcdFile: Option[String] = None,
    val activities: Boolean = false) {
  private[vcd] def copy(
      vcdFile: Option[String] = this.vcdFile,
      activities: Boolean = this.activities
  ): CLIOptions = new CLIOptions(vcdFile, activities)
}

sealed trait Statistic

case class Signal(name: String, width: Int) {
  def serialize: String = {
    // Width 8 gives "name [7:0]".
    val w = if (width > 1) s" [${width - 1}:0]" else ""
    s"${name}${w}"
  }
}
case class Change(time: BigInt, value: BigInt)
case class Activity(value: BigInt)

class VcdStats(file: String) {
  private object re {
    val scope = """^\s*\$scope\s+module\s+([A-Za-z0-9_]+)\s+\$end$""".r
    val upScope = """^\s*\$upscope\s+\$end$""".r
    val signal = """^\s*\$var\s+wire\s+(\d+)\s+([^\s]+)\s+(\w+).*\$end$""".r
    val end = """^\s*\$enddefinitions\s+\$end$""".r
    val skip = """^\s*\$(version|date|end|timescale|comment).*$""".r

    val empty = """^\s*$""".r
    val time = """^#(\d+)$""".r

    val valueOneBit = """^([01])([^\s]+)$""".r
    // this matches for example:
    // b1101 <
    // This value change format is used for numbers greater than 1 bit wide.
    // The b marks the beginning of the number.
    // 1101 is the value of the number.
    // < stands for the signal identifier (printable ASCII characters).
    // Note that digits present in the vector are separated from the identifier
    // by the single whitespace character.
    val valueMultiBit = """^([rb])([01]+)\s+([^\s]+)$""".r
  }

  private def walkDefinitions(
      l: Iterator[String],
      p: Seq[String] = Seq.empty,
      m: Map[String, Set[Signal]] = Map.empty
  ): Map[String, Set[Signal]] = {
    // p holds the innermost scope first, so Seq("sub", "top") gives "top.sub" and a signal x gets
    // the name "top.sub.x".
    val path = p.reverse.mkString(".")
    // The nested call reads from the same iterator until its $upscope, so this fold carries on
    // after the closed scope. The return below leaves the whole walkDefinitions call, not just
    // this closure.
    l.foldLeft(m) { case (mm, ll) =>
      ll match {
        // new nested scope, add it to our path
        case re.scope(instance) =>
          walkDefinitions(l, instance +: p, mm)
        // found a signal, store it
        case re.signal(width, token, name) =>
          // Several signals can share one token, so each token keeps a set.
          mm + (token -> (mm.getOrElse(token, Set.empty[Signal]) + Signal(
            path + "." + name,
            width.toInt
          )))
        // end of definitions or of scope: leave this level of the recursion
        case re.end() | re.upScope() => return mm
        // header or empty line
        case re.skip(_) | re.empty() => mm
        // fail on anything else
        case x => throw new Exception(s"Found unexpected line '$x'")
      }
    }
  }

  private def walkWaveform(
      l: Iterator[String],
      w: HashMap[String, BigInt] = HashMap.empty
  ): Map[String, Double] = {
    var start: Option[BigInt] = None
    var time = BigInt(0)
    while (l.hasNext) {
      l.next match {
        case re.time(t) =>
          if (start.isEmpty) {
            start = Some(BigInt(t))
          }
          time = BigInt(t)
          if (time > 0 && (time % 1024) == 0) {
            println(s"[info] Time: ${time}")
          }
        case re.valueOneBit(_, token) =>
          w(token) = w.getOrElse(token, BigInt(0)) + 1
        case re.valueMultiBit(rb, _, token) if rb == "b" =>
          // only count activities for 'b' fields
          w(token) = w.getOrElse(token, BigInt(0)) + 1
        case re.empty() =>
        case x => throw new Exception(s"Found unexpected line '$x'")
      }
    }
    // The first and last timestamps are counted inclusively: #5 to #104 gives 100. start.get
    // throws if the dump has no timestamp.
    val elapsed = (time - start.get) + 1

    // Activity is the number of changes per time unit.
    w.mapValues(_.doubleValue / elapsed.doubleValue()).toMap
  }

  /**
   * Both walks share this one iterator: walkDefinitions stops right after $enddefinitions, and
   * walkWaveform reads the value changes from there, so tokenMap must be built before activities
   * is first used.
   */
  private val source = Source.fromFile(file)
  private val lines = source.getLines()
  val tokenMap = try walkDefinitions(lines) catch { case e: Exception => source.close(); throw e }
  lazy val signalMap =
    tokenMap.flatMap{case (k,v) => v.flatMap(vv => Map(vv -> k))}
  /**
   * reduce throws when no signal was declared.
   */
  val signals = tokenMap.values.reduce(_ ++ _)

  lazy val activities = try walkWaveform(lines) finally source.close()

  def dumpActivities: Unit = {
    tokenMap.values.flatten.toSeq.sortWith(_.name < _.name).foreach{ a =>
      println(s"${a.serialize},${activities.getOrElse(signalMap(a), 0.0)}")
    }
  }
}

object VcdStats {
  val parser = new scopt.OptionParser[CLIOptions]("vcd-stats") {
    arg[String]("vcd-file")
      .required()
      .valueName("< file>")
      .text("a VCD file to process")
      .action((x, c) => c.copy(vcdFile = Some(x)))
    opt[Unit]("activities")
      .text("compute and dump signal activities")
      .action((x, c) => c.copy(activities = true))
      .optional()
  }

  def main(args: Array[String]): Unit = {
    val options = parser.parse(args, new CLIOptions()).getOrElse {
      throw new Exception("Unable to parse command line arguments!")
    }

    val vcd = new VcdStats(options.vcdFile.get)
    if(options.activities) vcd.dumpActivities
  }
}
