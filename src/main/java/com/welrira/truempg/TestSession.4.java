package com.welrira.truempg;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AutoCompleteComboBox;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Vector;
import javax.swing.JPanel;

class TestSession extends JPanel {

    private long testSessionID;
    private AutoCompleteComboBox fuelType = new AutoCompleteComboBox(new Vector<>());
    private AmountField ecuXRef = new AmountField(5);
    private AmountField officialUrbanMPG = new AmountField(5);
    private AmountField officialExtraUrbanMPG = new AmountField(5);
    private AmountField officialCombinedMPG = new AmountField(5);
    private TestSessionResults urbanResults;
    private TestSessionResults extraUrbanResults;
    private TestSessionResults combinedResults;
    private TestSessionAirCon airCon;

  /*
   * Calculates the adjusted MPG and CO2 figures for this test session,
   * raises the session alerts and saves the true MPG record.
   */
  private void createTrueMPG() throws Exception {

    /*
     * Check there are results to process
     */
    if (this.urbanResults.getRowCount() == 0) {
      throw new Exception("No urban results found");
    }
    if (this.extraUrbanResults.getRowCount() == 0) {
      throw new Exception("No extra-urban results found");
    }
    if (this.combinedResults.getRowCount() == 0) {
      throw new Exception("No combined results found");
    }

    /*
     * Check there are AC-off results to process
     */
    if (this.urbanResults.getNumACOff() == 0) {
      throw new Exception("No urban results with AC off found");
    }
    if (this.extraUrbanResults.getNumACOff() == 0) {
      throw new Exception("No extra-urban results with AC off found");
    }

    /*
     * Get calculation parameters
     */
    Vector<Float> parameters = getParameters();

    // Parameters are read by position, so getParameters must return at least 13 elements in this
    // order. A shorter vector throws when an element is read.
    float p1 = parameters.elementAt(0);
    float p2 = parameters.elementAt(1);
    float p3 = parameters.elementAt(2);
    float p4 = parameters.elementAt(3);
    float rSquared = parameters.elementAt(4);
    // Elements 5 to 8 are read and discarded. The positions after them still depend on these four
    // slots being present.
    parameters.elementAt(5).floatValue();
    parameters.elementAt(6).floatValue();
    parameters.elementAt(7).floatValue();
    parameters.elementAt(8).floatValue();
    float avgPositiveAccelerations = parameters.elementAt(9);
    float avgNegativeAccelerations = parameters.elementAt(10);
    float avgPositiveInclinations = parameters.elementAt(11);
    float avgNegativeInclinations = parameters.elementAt(12);

    // The short names A, D, R and F are the ones stored in the A, D, R and F columns of the insert
    // below.
    float A = avgPositiveAccelerations;
    float D = avgNegativeAccelerations;
    float R = avgPositiveInclinations;
    float F = avgNegativeInclinations;

    /*
     * Get data from database
     */
    float fuelDensity = 0;
    // The fuel type ID is concatenated into the SQL text, so whatever getFuelTypeID returns
    // becomes part of the query.
    String query = " select FuelDensity "
                   + "from   tblFuelType "
                   + "where  ID = " + getFuelTypeID((String) this.fuelType.getSelectedItem());

    try {
      ResultSet resultSet = Params.db_statement.executeQuery(query);

      // If no fuel type row matches, fuelDensity stays 0. Every CO2 figure derived from it then
      // becomes 0, and nothing reports the missing row.
      if (resultSet.next()) {
        fuelDensity = resultSet.getFloat(1);
      }
      resultSet.close();
    }
    catch (SQLException ex) {
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                          + "]" + " Database error code:" + ex.getErrorCode()
      );
    }

    float urbanSpeedBenchmark = 0;
    float extraUrbanSpeedBenchmark = 0;
    float combinedSpeedBenchmark = 0;
    float urbanAccelerationRateBenchmark = 0;
    float urbanInclinationRateBenchmark = 0;
    float extraUrbanAccelerationRateBenchmark = 0;
    float extraUrbanInclinationRateBenchmark = 0;
    // A formula value other than 0 or 1 matches neither branch below, so every combined figure
    // that depends on it stays 0.
    int adjustedCombinedMPGFormula = 0;
    float maxExhaustTemperature = 0;
    int testDurationUrban = 0;
    int testDurationExtraUrban = 0;
    int averageACLoad = 0;
    float minACUplift = 0;
    float maxACUplift = 0;
    int co2Measurement = 0;

    /*
     * First set default values
     */
    urbanSpeedBenchmark = 15;
    extraUrbanSpeedBenchmark = 60;
    // With the defaults this is (15 + 60) / 2 = 37.5. It is overwritten when the parameter row is
    // found.
    combinedSpeedBenchmark = (urbanSpeedBenchmark + extraUrbanSpeedBenchmark) / 2;
    urbanAccelerationRateBenchmark = 0.36f;
    urbanInclinationRateBenchmark = 0.084f;
    extraUrbanAccelerationRateBenchmark = 0.36f;
    extraUrbanInclinationRateBenchmark = 0.084f;

    /*
     * Over-write values from tblParameters
     */
    query = " select UrbanSpeedBenchmark, "
            + "       ExtraUrbanSpeedBenchmark, "
            + "       CombinedSpeedBenchmark, "
            + "       UrbanAccelerationRateBenchmark, "
            + "       UrbanInclinationRateBenchmark, "
            + "       ExtraUrbanAccelerationRateBenchmark, "
            + "       ExtraUrbanInclinationRateBenchmark, "
            + "       AdjustedCombinedMPGFormula, "
            + "       MaxExhaustTemperature, "
            + "       AverageACLoad, "
            + "       TestDurationUrban, "
            + "       TestDurationExtraUrban, "
            + "       MinACUplift, "
            + "       MaxACUplift, "
            + "       CO2Measurement "
            + "from   tblParameters "
            + "where  ID = 1";

    try {
      ResultSet resultSet = Params.db_statement.executeQuery(query);

      // When the row exists, every column replaces its default, including the benchmarks. A NULL
      // column is read by getFloat or getInt as 0.
      if (resultSet.next()) {
        urbanSpeedBenchmark = resultSet.getFloat(1);
        extraUrbanSpeedBenchmark = resultSet.getFloat(2);
        combinedSpeedBenchmark = resultSet.getFloat(3);
        urbanAccelerationRateBenchmark = resultSet.getFloat(4);
        urbanInclinationRateBenchmark = resultSet.getFloat(5);
        extraUrbanAccelerationRateBenchmark = resultSet.getFloat(6);
        extraUrbanInclinationRateBenchmark = resultSet.getFloat(7);
        adjustedCombinedMPGFormula = resultSet.getInt(8);
        maxExhaustTemperature = resultSet.getFloat(9);
        averageACLoad = resultSet.getInt(10);
        testDurationUrban = resultSet.getInt(11);
        testDurationExtraUrban = resultSet.getInt(12);
        minACUplift = resultSet.getFloat(13);
        maxACUplift = resultSet.getFloat(14);
        co2Measurement = resultSet.getInt(15);
      }
      resultSet.close();
    }
    catch (SQLException ex) {
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                          + "]" + " Database error code:" + ex.getErrorCode()
      );
    }

    // The three vectors are indexed together by i, so each one must have at least as many entries
    // as the MPG vector.
    Vector<Float> urbanMPGValues = this.urbanResults.getMPGValues();
    Vector<Float> urbanMPGElectricValues = this.urbanResults.getMPGElectricValues();
    Vector<Float> urbanMPHValues = this.urbanResults.getMPHValues();
    Vector<Float> extraUrbanMPGValues = this.extraUrbanResults.getMPGValues();
    Vector<Float> extraUrbanMPGElectricValues = this.extraUrbanResults.getMPGElectricValues();
    Vector<Float> extraUrbanMPHValues = this.extraUrbanResults.getMPHValues();

    float totalTestedUrbanMPG_SAF1 = 0;
    float totalTestedUrbanMPG_SAF1_AAF1 = 0;
    float totalTestedUrbanMPG_SAF1_AAF1_HAF1 = 0;
    float totalAdjustedUrbanMPGACON = 0;
    float totalAdjustedUrbanMPGACOFF = 0;
    float lowestAdjustedUrbanMPG = 0;
    float highestAdjustedUrbanMPG = 0;
    float totalAdjustedUrbanMPGElectricACON = 0;
    float totalAdjustedUrbanMPGElectricACOFF = 0;
    float totalSAF1 = 0;
    float totalAAF1 = 0;
    float totalHAF1 = 0;
    int urbanMPGNumACOffValues = 0;
    int urbanMPGNumACOnValues = 0;

    /*
     * Calculate total adjusted urban MPG values
     */
    for (int i = 0; i < urbanMPGValues.size(); i++) {
      float mpg = urbanMPGValues.elementAt(i);
      float mpgElectric = urbanMPGElectricValues.elementAt(i);
      float mph = urbanMPHValues.elementAt(i);
      // The speed factor scales by the benchmark-to-tested speed ratio and divides by exp(p3 *
      // (benchmark - mph)), because p1 cancels out. For a benchmark of 15 and a tested speed of
      // 20, it becomes 0.75 * exp(5 * p3). A tested speed of 0 makes this factor infinite or NaN.
      float SAF1 = (urbanSpeedBenchmark / mph)
                   / (
                     (float) Math.exp(p1 + p3 * urbanSpeedBenchmark)
                     / (float) Math.exp(p1 + p3 * mph));

      // The acceleration factor is the weighted model value at the average accelerations A and D,
      // divided by the same value at plus and minus the benchmark rate. Both sides use weights of
      // 2 and 1 at the urban benchmark speed.
      float AAF1 = 1
                   / (
                     (2 * (float) Math.exp(p1 + p3 * urbanSpeedBenchmark + p4 * urbanAccelerationRateBenchmark)
                        + (float) Math.exp(p1 + p3 * urbanSpeedBenchmark + p4 * -urbanAccelerationRateBenchmark)) /
                     (2 * (float) Math.exp(p1 + p3 * urbanSpeedBenchmark + p4 * A) + (float) Math.exp(p1 + p3 * urbanSpeedBenchmark + p4 * D)));

      // The inclination factor compares the model at R and F with the model at plus and minus the
      // benchmark inclination, using equal halves at the urban benchmark speed. If R and F equal
      // plus and minus the benchmark, it is 1.
      float HAF1 = 1
                   /
                   ((0.5f * (float) Math.exp(p1 + p2 * urbanInclinationRateBenchmark + p3 * urbanSpeedBenchmark)
                     + 0.5f * (float) Math.exp(p1 + p2 * -urbanInclinationRateBenchmark + p3 * urbanSpeedBenchmark)) /
                    (0.5f * (float) Math.exp(p1 + p2 * R + p3 * urbanSpeedBenchmark) + 0.5f * (float) Math.exp(p1 + p2 * F + p3 * urbanSpeedBenchmark)));

      float adjustedUrbanMPG = mpg * SAF1 * AAF1 * HAF1;

      // An AC flag of 1 counts as AC on, and any other value counts as off. Only AC-off rows feed
      // the averaged factors and the headline adjusted MPG.
      if (this.urbanResults.getAC(i) == 1) {
        totalAdjustedUrbanMPGACON += adjustedUrbanMPG;
        urbanMPGNumACOnValues++;
      }
      else {
        totalSAF1 += SAF1;
        totalAAF1 += AAF1;
        totalHAF1 += HAF1;
        totalTestedUrbanMPG_SAF1 += mpg * SAF1;
        totalTestedUrbanMPG_SAF1_AAF1 += mpg * SAF1 * AAF1;
        totalTestedUrbanMPG_SAF1_AAF1_HAF1 += mpg * SAF1 * AAF1 * HAF1;
        totalAdjustedUrbanMPGACOFF += adjustedUrbanMPG;
        urbanMPGNumACOffValues++;
      }

      // Zero is used here to mean that no lowest value has been set yet. So an adjusted value of 0
      // is never kept as the lowest, and a later non-zero value replaces it.
      if (lowestAdjustedUrbanMPG == 0
          ||
          adjustedUrbanMPG < lowestAdjustedUrbanMPG
      ) {
        lowestAdjustedUrbanMPG = adjustedUrbanMPG;
      }
      // The highest and lowest values cover every row, whether the AC was on or off.
      if (adjustedUrbanMPG > highestAdjustedUrbanMPG) {
        highestAdjustedUrbanMPG = adjustedUrbanMPG;
      }

      float adjustedUrbanMPGElectric = 0;
      // The adjusted and electric MPG are combined like resistances: 1 / (1/a + 1/e). For 40 and
      // 120 this gives 1 / (0.025 + 0.00833) = 30. A zero on either side would divide by zero, so
      // the adjusted value is passed through unchanged.
      if (adjustedUrbanMPG != 0
          && mpgElectric != 0
      ) {
        adjustedUrbanMPGElectric = 1 / (1 / adjustedUrbanMPG + 1 / mpgElectric);
      } else {
        adjustedUrbanMPGElectric = adjustedUrbanMPG;
      }
      if (this.urbanResults.getAC(i) == 1) {
        totalAdjustedUrbanMPGElectricACON += adjustedUrbanMPGElectric;
      } else {
        totalAdjustedUrbanMPGElectricACOFF += adjustedUrbanMPGElectric;
      }
    }

    float totalTestedExtraUrbanMPG_SAF2 = 0;
    float totalTestedExtraUrbanMPG_SAF2_AAF2 = 0;
    float totalTestedExtraUrbanMPG_SAF2_AAF2_HAF2 = 0;
    float totalAdjustedExtraUrbanMPGACON = 0;
    float totalAdjustedExtraUrbanMPGACOFF = 0;
    float lowestAdjustedExtraUrbanMPG = 0;
    float highestAdjustedExtraUrbanMPG = 0;
    float totalAdjustedExtraUrbanMPGElectricACON = 0;
    float totalAdjustedExtraUrbanMPGElectricACOFF = 0;
    float totalSAF2 = 0;
    float totalAAF2 = 0;
    float totalHAF2 = 0;
    int extraUrbanMPGNumACOffValues = 0;
    int extraUrbanMPGNumACOnValues = 0;

    /*
     * Calculate total adjusted extra-urban MPG values
     */
    for (int i = 0; i < extraUrbanMPGValues.size(); i++) {
      float mpg = extraUrbanMPGValues.elementAt(i);
      float mpgElectric = extraUrbanMPGElectricValues.elementAt(i);
      float mph = extraUrbanMPHValues.elementAt(i);
      // This is the same speed factor as the urban one, with the extra-urban benchmark speed.
      float SAF2 = (extraUrbanSpeedBenchmark / mph)
                   / ((float) Math.exp(p1 + p3 * extraUrbanSpeedBenchmark) / (float) Math.exp(p1 + p3 * mph));

      // This is the same acceleration factor as the urban one, evaluated at the extra-urban
      // benchmark speed and acceleration rate.
      float AAF2 = 1
                   / (
                     (2 * (float) Math.exp(p1 + p3 * extraUrbanSpeedBenchmark + p4 * extraUrbanAccelerationRateBenchmark)
                        + (float) Math.exp(p1 + p3 * extraUrbanSpeedBenchmark + p4 * -extraUrbanAccelerationRateBenchmark)) /
                     (2 * (float) Math.exp(p1 + p3 * extraUrbanSpeedBenchmark + p4 * A) + (float) Math.exp(p1 + p3 * extraUrbanSpeedBenchmark + p4 * D)));

      // This is the same inclination factor as the urban one, evaluated at the extra-urban
      // benchmark speed and inclination rate.
      float HAF2 = 1
                   / ((0.5f * (float) Math.exp(
                         p1 + p2 * extraUrbanInclinationRateBenchmark + p3 * extraUrbanSpeedBenchmark)
                       + 0.5f * (float) Math.exp(
                       p1 + p2 * -extraUrbanInclinationRateBenchmark +
                       p3 * extraUrbanSpeedBenchmark)) /
                      (0.5f * (float) Math.exp(p1 + p2 * R + p3 * extraUrbanSpeedBenchmark) + 0.5f * (float) Math.exp(p1 + p2 * F + p3 * extraUrbanSpeedBenchmark)));


      float adjustedExtraUrbanMPG = mpg * SAF2 * AAF2 * HAF2;

      if (this.extraUrbanResults.getAC(i) == 1) {
        totalAdjustedExtraUrbanMPGACON += adjustedExtraUrbanMPG;
        extraUrbanMPGNumACOnValues++;
      }
      else {
        totalSAF2 += SAF2;
        totalAAF2 += AAF2;
        totalHAF2 += HAF2;
        totalTestedExtraUrbanMPG_SAF2 += mpg * SAF2;
        totalTestedExtraUrbanMPG_SAF2_AAF2 += mpg * SAF2 * AAF2;
        totalTestedExtraUrbanMPG_SAF2_AAF2_HAF2 += mpg * SAF2 * AAF2 * HAF2;
        totalAdjustedExtraUrbanMPGACOFF += adjustedExtraUrbanMPG;
        extraUrbanMPGNumACOffValues++;
      }

      // Zero again means that no lowest value has been set yet, as in the urban loop.
      if (lowestAdjustedExtraUrbanMPG == 0
          ||
          adjustedExtraUrbanMPG < lowestAdjustedExtraUrbanMPG
      ) {
        lowestAdjustedExtraUrbanMPG = adjustedExtraUrbanMPG;
      }
      if (adjustedExtraUrbanMPG > highestAdjustedExtraUrbanMPG) {
        highestAdjustedExtraUrbanMPG = adjustedExtraUrbanMPG;
      }

      float adjustedExtraUrbanMPGElectric = 0;
      if (adjustedExtraUrbanMPG != 0
          && mpgElectric != 0
      ) {
        adjustedExtraUrbanMPGElectric = 1 / (1 / adjustedExtraUrbanMPG + 1 / mpgElectric);
      } else {
        adjustedExtraUrbanMPGElectric = adjustedExtraUrbanMPG;
      }
      if (this.extraUrbanResults.getAC(i) == 1) {
        totalAdjustedExtraUrbanMPGElectricACON += adjustedExtraUrbanMPGElectric;
      } else {
        totalAdjustedExtraUrbanMPGElectricACOFF += adjustedExtraUrbanMPGElectric;
      }
    }

    // These averages cover only AC-off rows, and they are the values stored as SAF1, AAF1 and so
    // on. The denominators rely on the checks at the top of the method.
    float averageSAF1 = totalSAF1 / urbanMPGNumACOffValues;
    float averageAAF1 = totalAAF1 / urbanMPGNumACOffValues;
    float averageHAF1 = totalHAF1 / urbanMPGNumACOffValues;
    float averageSAF2 = totalSAF2 / extraUrbanMPGNumACOffValues;
    float averageAAF2 = totalAAF2 / extraUrbanMPGNumACOffValues;
    float averageHAF2 = totalHAF2 / extraUrbanMPGNumACOffValues;

    // An argument of 2 appears to select AC-off rows here and in the later average calls, and 1
    // appears to select AC-on rows. This follows from how the values are paired with the AC-off
    // and AC-on figures, not from code shown here.
    float averageTestedUrbanMPG = this.urbanResults.getAverageMPG(2);
    float averageTestedUrbanMPG_SAF1 = totalTestedUrbanMPG_SAF1 / urbanMPGNumACOffValues;
    float averageTestedUrbanMPG_SAF1_AAF1 = totalTestedUrbanMPG_SAF1_AAF1 / urbanMPGNumACOffValues;
    float averageTestedUrbanMPG_SAF1_AAF1_HAF1 = totalTestedUrbanMPG_SAF1_AAF1_HAF1 / urbanMPGNumACOffValues;
    // The returned average electric MPG is not used.
    this.urbanResults.getAverageMPGElectric();

    float averageTestedExtraUrbanMPG = this.extraUrbanResults.getAverageMPG(2);
    float averageTestedExtraUrbanMPG_SAF2 = totalTestedExtraUrbanMPG_SAF2 / extraUrbanMPGNumACOffValues;
    float averageTestedExtraUrbanMPG_SAF2_AAF2 = totalTestedExtraUrbanMPG_SAF2_AAF2 / extraUrbanMPGNumACOffValues;
    float averageTestedExtraUrbanMPG_SAF2_AAF2_HAF2 = totalTestedExtraUrbanMPG_SAF2_AAF2_HAF2 / extraUrbanMPGNumACOffValues;
    this.extraUrbanResults.getAverageMPGElectric();

    float averageTestedCombinedMPG = this.combinedResults.getAverageMPG();

    float averageTestedUrbanMPH = this.urbanResults.getAverageMPH(2);
    float averageTestedExtraUrbanMPH = this.extraUrbanResults.getAverageMPH(2);
    float averageTestedCombinedMPH = this.combinedResults.getAverageMPH(2);

    float averageTestedUrbanCO2 = this.urbanResults.getAverageCO2(2);
    float averageTestedExtraUrbanCO2 = this.extraUrbanResults.getAverageCO2(2);
    float averageTestedCombinedCO2 = this.combinedResults.getAverageCO2();

    // The headline adjusted MPG is the mean over AC-off rows only. Rows with the AC on feed only
    // the AC effect.
    float adjustedUrbanMPG = (totalAdjustedUrbanMPGACOFF / urbanMPGNumACOffValues);
    float adjustedExtraUrbanMPG = (totalAdjustedExtraUrbanMPGACOFF / extraUrbanMPGNumACOffValues);
    float adjustedCombinedMPG = 0;
    if (adjustedCombinedMPGFormula == 0) {
      // Formula 0 is a weighted harmonic mean, with 55% urban and 45% extra-urban. For urban 40
      // and extra-urban 60 it gives 1 / (0.01375 + 0.0075) = 47.06, whereas formula 1 gives the
      // plain average of 50.
      adjustedCombinedMPG = 1 / (0.55f / adjustedUrbanMPG + 0.45f / adjustedExtraUrbanMPG);
    } else {
      if (adjustedCombinedMPGFormula == 1) {
        adjustedCombinedMPG = (adjustedUrbanMPG + adjustedExtraUrbanMPG) / 2;
      }
    }

    float adjustedUrbanMPGElectric = (totalAdjustedUrbanMPGElectricACOFF / urbanMPGNumACOffValues);
    float adjustedExtraUrbanMPGElectric = (totalAdjustedExtraUrbanMPGElectricACOFF / extraUrbanMPGNumACOffValues);
    float adjustedCombinedMPGElectric = 0;
    if (adjustedCombinedMPGFormula == 0) {
      // The zero guard avoids dividing by zero. Note that a zero on either side leaves the
      // combined electric value at 0, not at the other value.
      if (adjustedUrbanMPGElectric != 0
          && adjustedExtraUrbanMPGElectric != 0
      ) {
        adjustedCombinedMPGElectric =
            1 / (0.55f / adjustedUrbanMPGElectric + 0.45f / adjustedExtraUrbanMPGElectric);
      }
    }
    else {
      if (adjustedCombinedMPGFormula == 1) {
        adjustedCombinedMPGElectric = (adjustedUrbanMPGElectric + adjustedExtraUrbanMPGElectric) / 2;
      }
    }

    float speedAdjustment = 0;
    float accelerationAdjustment = 0;
    float inclinationAdjustment = 0;
    if (adjustedCombinedMPGFormula == 0) {
      // Each adjustment is the extra change added by one more factor. The speed adjustment is the
      // change made by speed alone. The acceleration adjustment is the change made by speed plus
      // acceleration, minus the speed part. The inclination adjustment then takes off both earlier
      // parts. So the three add up to the full change from the tested combined MPG.
      speedAdjustment = 1 / (0.55f / averageTestedUrbanMPG_SAF1 + 0.45f / averageTestedExtraUrbanMPG_SAF2)
                        - 1 / (0.55f / averageTestedUrbanMPG + 0.45f / averageTestedExtraUrbanMPG);
      accelerationAdjustment = 1 / (0.55f / averageTestedUrbanMPG_SAF1_AAF1 + 0.45f / averageTestedExtraUrbanMPG_SAF2_AAF2)
                               - 1 / (0.55f / averageTestedUrbanMPG + 0.45f / averageTestedExtraUrbanMPG)
                               - speedAdjustment;
      inclinationAdjustment = 1 / (0.55f / averageTestedUrbanMPG_SAF1_AAF1_HAF1 + 0.45f / averageTestedExtraUrbanMPG_SAF2_AAF2_HAF2)
                              - 1 / (0.55f / averageTestedUrbanMPG + 0.45f / averageTestedExtraUrbanMPG)
                              - (speedAdjustment + accelerationAdjustment);
    }
    else {
      // This is the formula 1 version of the same breakdown, using plain averages instead of
      // weighted harmonic means. Any formula other than 0 takes this branch, even though the
      // combined MPG itself stays 0 for values other than 0 or 1.
      speedAdjustment = (averageTestedUrbanMPG_SAF1 + averageTestedExtraUrbanMPG_SAF2) / 2
                        - (averageTestedUrbanMPG + averageTestedExtraUrbanMPG) / 2;
      accelerationAdjustment = (averageTestedUrbanMPG_SAF1_AAF1 + averageTestedExtraUrbanMPG_SAF2_AAF2) / 2
                               - (averageTestedUrbanMPG + averageTestedExtraUrbanMPG) / 2
                               - speedAdjustment;
      inclinationAdjustment = (averageTestedUrbanMPG_SAF1_AAF1_HAF1 + averageTestedExtraUrbanMPG_SAF2_AAF2_HAF2) / 2
                              - (averageTestedUrbanMPG + averageTestedExtraUrbanMPG) / 2
                              - (speedAdjustment + accelerationAdjustment);
    }

    // CO2 is fuelDensity divided by MPG. An MPG of 0 gives an infinite value, which is not cleared
    // here.
    float adjustedUrbanCO2 = fuelDensity / adjustedUrbanMPG;
    float adjustedExtraUrbanCO2 = fuelDensity / adjustedExtraUrbanMPG;
    float adjustedCombinedCO2 = fuelDensity / adjustedCombinedMPG;

    float baseCombinedMPG = 0;
    if (adjustedCombinedMPGFormula == 0) {
      baseCombinedMPG = 1 / (0.55f / averageTestedUrbanMPG + 0.45f / averageTestedExtraUrbanMPG);
    }
    else {
      if (adjustedCombinedMPGFormula == 1) {
        baseCombinedMPG = (averageTestedUrbanMPG + averageTestedExtraUrbanMPG) / 2;
      }
    }

    // The aggressive driving penalty compares the model at accelerations of 4 and 0 with the model
    // at 2, all at the combined benchmark speed. It is clamped to the range 0 to 0.33, so it can
    // never reduce a penalty below none or push one above 33%.
    float aggressiveDrivingPenalty = Math.min(Math.max(
        (5 * (float) Math.exp(p1 + p3 * combinedSpeedBenchmark + p4 * 4) + 5 * (float) Math.exp(p1 + p3 * combinedSpeedBenchmark))
        / (10 * (float) Math.exp(p1 + p3 * combinedSpeedBenchmark + p4 * 2)) - 1, 0), 0.33f);
    // The congestion penalty is 1 - (2u + e) / (u + 2e), clamped to the range 0 to 0.25. For urban
    // 40 and extra-urban 60 it is 1 - 140/160 = 0.125. Whenever urban MPG is at least extra-urban
    // MPG, the result is 0.
    float congestionPenalty = Math.min(Math.max(-(2 * adjustedUrbanMPG + adjustedExtraUrbanMPG)
        / (adjustedUrbanMPG + 2 * adjustedExtraUrbanMPG) + 1, 0), 0.25f);

    // These four AC averages are used only when a result set has no AC-on rows, through the
    // fallback branches below.
    float averageACOffCO2 = this.airCon.getAverageACOffCO2();
    float averageACOffDuration = this.airCon.getAverageACOffDuration();
    float averageACMaxCO2 = this.airCon.getAverageACMaxCO2();
    float averageACMaxDuration = this.airCon.getAverageACMaxDuration();

    float ACEffectMPGUrban = 0;
    float ACEffectCO2Urban = 0;
    float ACEffectMPGExtraUrban = 0;
    float ACEffectCO2ExtraUrban = 0;
    // When there are AC-on rows, the AC effect is measured directly from them. Otherwise it is
    // estimated from the separate AC max and AC off figures.
    if (this.urbanResults.getNumACOn() > 0) {
      float averageUrbanMPGACOff = (totalAdjustedUrbanMPGACOFF / urbanMPGNumACOffValues);
      float averageUrbanMPGACOn = (totalAdjustedUrbanMPGACON / urbanMPGNumACOnValues);
      float averageTestedUrbanCO2ACOff = fuelDensity / averageUrbanMPGACOff;
      float averageTestedUrbanCO2ACOn = fuelDensity / averageUrbanMPGACOn;
      float averageTestedUrbanMilesACOff = this.urbanResults.getAverageMiles(2);
      float averageTestedUrbanMilesACOn = this.urbanResults.getAverageMiles(1);
      float averageTestedUrbanSecondsACOff = this.urbanResults.getAverageSeconds(2);
      float averageTestedUrbanSecondsACOn = this.urbanResults.getAverageSeconds(1);

      // averageACLoad is a percentage. Dividing by 100f keeps the division in floating point, so a
      // load of 25 gives 0.25 and not 0.
      if (averageACLoad != 0) {
        ACEffectMPGUrban
                =
                (averageUrbanMPGACOn
                 - averageUrbanMPGACOff) *
                (averageACLoad / 100f);
        // This is the CO2 rate with the AC on minus the rate with the AC off, each scaled by miles
        // per second. Only the AC-off term is multiplied by the load share.
        ACEffectCO2Urban
                =
                (averageTestedUrbanCO2ACOn *
                 (averageTestedUrbanMilesACOn /
                  averageTestedUrbanSecondsACOn))
                -
                (averageTestedUrbanCO2ACOff *
                 (averageTestedUrbanMilesACOff
                  /
                  averageTestedUrbanSecondsACOff) *
                 (averageACLoad / 100f));
      }
    }
    else {
      if (averageACLoad != 0) {
        // This is the extra CO2 per second of the AC-max run over the AC-off run, scaled by the
        // load share. A zero duration makes it infinite, which is cleared below.
        ACEffectCO2Urban
                =
                ((averageACMaxCO2 / averageACMaxDuration) -
                 (averageACOffCO2 / averageACOffDuration)) *
                (averageACLoad / 100f);
        // The per-second CO2 is converted to a per-mile value: multiplied by 3600 seconds, scaled
        // by the load share again, and divided by the benchmark speed in miles per hour. The MPG
        // effect is then the difference of fuelDensity divided by CO2, with and without that
        // uplift, so it is usually negative.
        ACEffectMPGUrban
                =
                ((fuelDensity / (adjustedUrbanCO2 + ACEffectCO2Urban * 3600 * (averageACLoad / 100f) / urbanSpeedBenchmark))
                 -
                 (fuelDensity / adjustedUrbanCO2));
      }
    }
    // This mirrors the urban branch, using extra-urban rows and the extra-urban benchmark speed.
    if (this.extraUrbanResults.getNumACOn() > 0) {
      float averageExtraUrbanMPGACOff = (totalAdjustedExtraUrbanMPGACOFF / extraUrbanMPGNumACOffValues);
      float averageExtraUrbanMPGACOn = (totalAdjustedExtraUrbanMPGACON / extraUrbanMPGNumACOnValues);
      float averageTestedExtraUrbanCO2ACOff = fuelDensity / averageExtraUrbanMPGACOff;
      float averageTestedExtraUrbanCO2ACOn = fuelDensity / averageExtraUrbanMPGACOn;
      float averageTestedExtraUrbanMilesACOff = this.extraUrbanResults.getAverageMiles(2);
      float averageTestedExtraUrbanMilesACOn = this.extraUrbanResults.getAverageMiles(1);
      float averageTestedExtraUrbanSecondsACOff = this.extraUrbanResults.getAverageSeconds(2);
      float averageTestedExtraUrbanSecondsACOn = this.extraUrbanResults.getAverageSeconds(1);

      if (averageACLoad != 0) {
        ACEffectMPGExtraUrban
                =
                (averageExtraUrbanMPGACOn
                 - averageExtraUrbanMPGACOff
                ) *
                (averageACLoad / 100f);
        ACEffectCO2ExtraUrban
                =
                (averageTestedExtraUrbanCO2ACOn *
                 (averageTestedExtraUrbanMilesACOn /
                  averageTestedExtraUrbanSecondsACOn))
                -
                (averageTestedExtraUrbanCO2ACOff *
                 (
                   averageTestedExtraUrbanMilesACOff
                   /
                   averageTestedExtraUrbanSecondsACOff) *
                 (averageACLoad / 100f));
      }
    }
    else {
      if (averageACLoad != 0) {
        ACEffectCO2ExtraUrban
                =
                ((averageACMaxCO2 / averageACMaxDuration) -
                 (averageACOffCO2 / averageACOffDuration))
                *
                (averageACLoad / 100f);
        ACEffectMPGExtraUrban
                =
                ((fuelDensity / (adjustedExtraUrbanCO2 + ACEffectCO2ExtraUrban * 3600 * (averageACLoad / 100f) / extraUrbanSpeedBenchmark))
                 -
                 (fuelDensity / adjustedExtraUrbanCO2));
      }
    }

    // Zero durations, speeds or AC-on averages can make the AC effects infinite or NaN. They are
    // forced to 0 so the sums below and the SQL text stay numeric.
    if (Float.isInfinite(ACEffectMPGUrban)
        ||
        Float.isNaN(ACEffectMPGUrban)
    ) {
      ACEffectMPGUrban = 0;
    }
    if (Float.isInfinite(ACEffectMPGExtraUrban)
        ||
        Float.isNaN(ACEffectMPGExtraUrban)
    ) {
      ACEffectMPGExtraUrban = 0;
    }
    if (Float.isInfinite(ACEffectCO2Urban)
        ||
        Float.isNaN(ACEffectCO2Urban)
    ) {
      ACEffectCO2Urban = 0;
    }
    if (Float.isInfinite(ACEffectCO2ExtraUrban)
        ||
        Float.isNaN(ACEffectCO2ExtraUrban)
    ) {
      ACEffectCO2ExtraUrban = 0;
    }

    // The AC effect is added to the electric-adjusted figure, not to the plain adjusted MPG.
    float adjustedUrbanMPGElectricAC = adjustedUrbanMPGElectric + ACEffectMPGUrban;
    float adjustedExtraUrbanMPGElectricAC = adjustedExtraUrbanMPGElectric + ACEffectMPGExtraUrban;

    float adjustedCombinedMPGElectricAC = 0;
    if (adjustedCombinedMPGFormula == 0) {
      if (adjustedUrbanMPGElectricAC != 0
          && adjustedExtraUrbanMPGElectricAC != 0
      ) {
        adjustedCombinedMPGElectricAC =
            1 / (0.55f / adjustedUrbanMPGElectricAC + 0.45f / adjustedExtraUrbanMPGElectricAC);
      }
    }
    else if (adjustedCombinedMPGFormula == 1) {
      adjustedCombinedMPGElectricAC = (adjustedUrbanMPGElectricAC + adjustedExtraUrbanMPGElectricAC) / 2;
    }

    // This is the per-second AC CO2 turned into a per-mile uplift at the benchmark speed. Here it
    // is not scaled by the load share, unlike the fallback MPG effect above.
    float adjustedUrbanCO2AC = adjustedUrbanCO2 + ACEffectCO2Urban * 3600 / urbanSpeedBenchmark;
    float adjustedExtraUrbanCO2AC = adjustedExtraUrbanCO2 + ACEffectCO2ExtraUrban * 3600 / extraUrbanSpeedBenchmark;
    float adjustedCombinedCO2AC = 0;
    // With formula 0, the combined CO2 under AC scales the combined CO2 by the ratio of electric
    // MPG to electric AC MPG. It does not come from the urban and extra-urban CO2 values checked
    // in the guard. A zero electric AC MPG makes it infinite, which is then reset to 0 below.
    if (adjustedCombinedMPGFormula == 0) {
      if (adjustedUrbanCO2AC != 0
          && adjustedExtraUrbanCO2AC != 0
      ) {
        adjustedCombinedCO2AC =
            ((adjustedCombinedMPGElectric * adjustedCombinedCO2) / adjustedCombinedMPGElectricAC);

      }
    }
    else if (adjustedCombinedMPGFormula == 1) {
      adjustedCombinedCO2AC = (adjustedUrbanCO2AC + adjustedExtraUrbanCO2AC) / 2;
    }
    // These checks come after the combined value is built, so a NaN in the urban or extra-urban
    // term has already gone into the formula 1 average before being cleared.
    if (Float.isInfinite(adjustedUrbanCO2AC)
        ||
        Float.isNaN(adjustedUrbanCO2AC)
    ) {
      adjustedUrbanCO2AC = 0;
    }
    if (Float.isInfinite(adjustedExtraUrbanCO2AC)
        ||
        Float.isNaN(adjustedExtraUrbanCO2AC)
    ) {
      adjustedExtraUrbanCO2AC = 0;
    }
    if (Float.isInfinite(adjustedCombinedCO2AC)
        ||
        Float.isNaN(adjustedCombinedCO2AC)
    ) {
      adjustedCombinedCO2AC = 0;
    }

    float acUrbanAdjustment = 0;    // Factor used to adjust urban result for AC consumption
    float acExtraUrbanAdjustment = 0;    // Factor used to adjust extra-urban result for AC consumption
    // The AC adjustment factors are 1 plus the AC change in MPG per percent of load. With a load
    // of 0 they stay 0, which makes every AC-on road MPG and its CO2 below equal to 0 or infinite.
    if (averageACLoad != 0) {
      acUrbanAdjustment =
          (1 + (adjustedUrbanMPGElectricAC - adjustedUrbanMPGElectric) / (averageACLoad * adjustedUrbanMPGElectric));
      acExtraUrbanAdjustment =
          (1 + (adjustedExtraUrbanMPGElectricAC - adjustedExtraUrbanMPGElectric) / (averageACLoad * adjustedExtraUrbanMPGElectric));
    }

    // Each road mix weights urban and extra-urban so the two shares add up to 1. Road 1 is 90%
    // urban and road 4 is 90% extra-urban.
    float road1UnEcMPGOff = 0.9f * adjustedUrbanMPGElectric + 0.1f * adjustedExtraUrbanMPGElectric;
    float road2UnEcMPGOff = 0.6f * adjustedUrbanMPGElectric + 0.4f * adjustedExtraUrbanMPGElectric;
    float road3UnEcMPGOff = 0.4f * adjustedUrbanMPGElectric + 0.6f * adjustedExtraUrbanMPGElectric;
    float road4UnEcMPGOff = 0.1f * adjustedUrbanMPGElectric + 0.9f * adjustedExtraUrbanMPGElectric;

    // The congestion and aggressive driving penalties both divide the MPG. The combined variants
    // apply both in turn, so a 0.125 penalty and a 0.1 penalty give MPG / 1.2375.
    float road1CongEcMPGOff = road1UnEcMPGOff / (1 + congestionPenalty);
    float road2CongEcMPGOff = road2UnEcMPGOff / (1 + congestionPenalty);
    float road3CongEcMPGOff = road3UnEcMPGOff / (1 + congestionPenalty);
    float road4CongEcMPGOff = road4UnEcMPGOff / (1 + congestionPenalty);

    float road1UnSpMPGOff = road1UnEcMPGOff / (1 + aggressiveDrivingPenalty);
    float road2UnSpMPGOff = road2UnEcMPGOff / (1 + aggressiveDrivingPenalty);
    float road3UnSpMPGOff = road3UnEcMPGOff / (1 + aggressiveDrivingPenalty);
    float road4UnSpMPGOff = road4UnEcMPGOff / (1 + aggressiveDrivingPenalty);

    float road1CongSpMPGOff = road1CongEcMPGOff / (1 + aggressiveDrivingPenalty);
    float road2CongSpMPGOff = road2CongEcMPGOff / (1 + aggressiveDrivingPenalty);
    float road3CongSpMPGOff = road3CongEcMPGOff / (1 + aggressiveDrivingPenalty);
    float road4CongSpMPGOff = road4CongEcMPGOff / (1 + aggressiveDrivingPenalty);

    // The CO2 values are derived from the road MPG before any penalty. The congestion and
    // aggressive driving penalties then also divide the CO2, so a penalty lowers CO2 here just as
    // it lowers MPG.
    float road1UnEcCO2Off = fuelDensity / road1UnEcMPGOff;
    float road2UnEcCO2Off = fuelDensity / road2UnEcMPGOff;
    float road3UnEcCO2Off = fuelDensity / road3UnEcMPGOff;
    float road4UnEcCO2Off = fuelDensity / road4UnEcMPGOff;

    float road1CongEcCO2Off = road1UnEcCO2Off / (1 + congestionPenalty);
    float road2CongEcCO2Off = road2UnEcCO2Off / (1 + congestionPenalty);
    float road3CongEcCO2Off = road3UnEcCO2Off / (1 + congestionPenalty);
    float road4CongEcCO2Off = road4UnEcCO2Off / (1 + congestionPenalty);

    float road1UnSpCO2Off = road1UnEcCO2Off / (1 + aggressiveDrivingPenalty);
    float road2UnSpCO2Off = road2UnEcCO2Off / (1 + aggressiveDrivingPenalty);
    float road3UnSpCO2Off = road3UnEcCO2Off / (1 + aggressiveDrivingPenalty);
    float road4UnSpCO2Off = road4UnEcCO2Off / (1 + aggressiveDrivingPenalty);

    float road1CongSpCO2Off = road1CongEcCO2Off / (1 + aggressiveDrivingPenalty);
    float road2CongSpCO2Off = road2CongEcCO2Off / (1 + aggressiveDrivingPenalty);
    float road3CongSpCO2Off = road3CongEcCO2Off / (1 + aggressiveDrivingPenalty);
    float road4CongSpCO2Off = road4CongEcCO2Off / (1 + aggressiveDrivingPenalty);

    // The AC-on road mixes use the same weights as the AC-off ones, but each side is scaled by its
    // AC adjustment factor.
    float road1UnEcMPGOn = adjustedUrbanMPGElectricAC * acUrbanAdjustment * 0.9f + adjustedExtraUrbanMPGElectricAC * acExtraUrbanAdjustment * 0.1f;
    float road2UnEcMPGOn = adjustedUrbanMPGElectricAC * acUrbanAdjustment * 0.6f + adjustedExtraUrbanMPGElectricAC * acExtraUrbanAdjustment * 0.4f;
    float road3UnEcMPGOn = adjustedUrbanMPGElectricAC * acUrbanAdjustment * 0.4f + adjustedExtraUrbanMPGElectricAC * acExtraUrbanAdjustment * 0.6f;
    float road4UnEcMPGOn = adjustedUrbanMPGElectricAC * acUrbanAdjustment * 0.1f + adjustedExtraUrbanMPGElectricAC * acExtraUrbanAdjustment * 0.9f;

    float road1CongEcMPGOn = road1UnEcMPGOn / (1 + congestionPenalty);
    float road2CongEcMPGOn = road2UnEcMPGOn / (1 + congestionPenalty);
    float road3CongEcMPGOn = road3UnEcMPGOn / (1 + congestionPenalty);
    float road4CongEcMPGOn = road4UnEcMPGOn / (1 + congestionPenalty);

    float road1UnSpMPGOn = road1UnEcMPGOn / (1 + aggressiveDrivingPenalty);
    float road2UnSpMPGOn = road2UnEcMPGOn / (1 + aggressiveDrivingPenalty);
    float road3UnSpMPGOn = road3UnEcMPGOn / (1 + aggressiveDrivingPenalty);
    float road4UnSpMPGOn = road4UnEcMPGOn / (1 + aggressiveDrivingPenalty);

    float road1CongSpMPGOn = road1CongEcMPGOn / (1 + aggressiveDrivingPenalty);
    float road2CongSpMPGOn = road2CongEcMPGOn / (1 + aggressiveDrivingPenalty);
    float road3CongSpMPGOn = road3CongEcMPGOn / (1 + aggressiveDrivingPenalty);
    float road4CongSpMPGOn = road4CongEcMPGOn / (1 + aggressiveDrivingPenalty);

    float road1UnEcCO2On = fuelDensity / road1UnEcMPGOn;
    float road2UnEcCO2On = fuelDensity / road2UnEcMPGOn;
    float road3UnEcCO2On = fuelDensity / road3UnEcMPGOn;
    float road4UnEcCO2On = fuelDensity / road4UnEcMPGOn;

    float road1CongEcCO2On = road1UnEcCO2On / (1 + congestionPenalty);
    float road2CongEcCO2On = road2UnEcCO2On / (1 + congestionPenalty);
    float road3CongEcCO2On = road3UnEcCO2On / (1 + congestionPenalty);
    float road4CongEcCO2On = road4UnEcCO2On / (1 + congestionPenalty);

    float road1UnSpCO2On = road1UnEcCO2On / (1 + aggressiveDrivingPenalty);
    float road2UnSpCO2On = road2UnEcCO2On / (1 + aggressiveDrivingPenalty);
    float road3UnSpCO2On = road3UnEcCO2On / (1 + aggressiveDrivingPenalty);
    float road4UnSpCO2On = road4UnEcCO2On / (1 + aggressiveDrivingPenalty);

    float road1CongSpCO2On = road1CongEcCO2On / (1 + aggressiveDrivingPenalty);
    float road2CongSpCO2On = road2CongEcCO2On / (1 + aggressiveDrivingPenalty);
    float road3CongSpCO2On = road3CongEcCO2On / (1 + aggressiveDrivingPenalty);
    float road4CongSpCO2On = road4CongEcCO2On / (1 + aggressiveDrivingPenalty);

    // A road MPG of 0 gives infinite CO2. These values are set to 0 before the unit scaling and
    // the insert. NaN is not checked here.
    if (Float.isInfinite(road1UnEcCO2Off)) {
      road1UnEcCO2Off = 0;
    }
    if (Float.isInfinite(road2UnEcCO2Off)) {
      road2UnEcCO2Off = 0;
    }
    if (Float.isInfinite(road3UnEcCO2Off)) {
      road3UnEcCO2Off = 0;
    }
    if (Float.isInfinite(road4UnEcCO2Off)) {
      road4UnEcCO2Off = 0;
    }
    if (Float.isInfinite(road1CongEcCO2Off)) {
      road1CongEcCO2Off = 0;
    }
    if (Float.isInfinite(road2CongEcCO2Off)) {
      road2CongEcCO2Off = 0;
    }
    if (Float.isInfinite(road3CongEcCO2Off)) {
      road3CongEcCO2Off = 0;
    }
    if (Float.isInfinite(road4CongEcCO2Off)) {
      road4CongEcCO2Off = 0;
    }
    if (Float.isInfinite(road1UnSpCO2Off)) {
      road1UnSpCO2Off = 0;
    }
    if (Float.isInfinite(road2UnSpCO2Off)) {
      road2UnSpCO2Off = 0;
    }
    if (Float.isInfinite(road3UnSpCO2Off)) {
      road3UnSpCO2Off = 0;
    }
    if (Float.isInfinite(road4UnSpCO2Off)) {
      road4UnSpCO2Off = 0;
    }
    if (Float.isInfinite(road1CongSpCO2Off)) {
      road1CongSpCO2Off = 0;
    }
    if (Float.isInfinite(road2CongSpCO2Off)) {
      road2CongSpCO2Off = 0;
    }
    if (Float.isInfinite(road3CongSpCO2Off)) {
      road3CongSpCO2Off = 0;
    }
    if (Float.isInfinite(road4CongSpCO2Off)) {
      road4CongSpCO2Off = 0;
    }

    if (Float.isInfinite(road1UnEcCO2On)) {
      road1UnEcCO2On = 0;
    }
    if (Float.isInfinite(road2UnEcCO2On)) {
      road2UnEcCO2On = 0;
    }
    if (Float.isInfinite(road3UnEcCO2On)) {
      road3UnEcCO2On = 0;
    }
    if (Float.isInfinite(road4UnEcCO2On)) {
      road4UnEcCO2On = 0;
    }
    if (Float.isInfinite(road1CongEcCO2On)) {
      road1CongEcCO2On = 0;
    }
    if (Float.isInfinite(road2CongEcCO2On)) {
      road2CongEcCO2On = 0;
    }
    if (Float.isInfinite(road3CongEcCO2On)) {
      road3CongEcCO2On = 0;
    }
    if (Float.isInfinite(road4CongEcCO2On)) {
      road4CongEcCO2On = 0;
    }
    if (Float.isInfinite(road1UnSpCO2On)) {
      road1UnSpCO2On = 0;
    }
    if (Float.isInfinite(road2UnSpCO2On)) {
      road2UnSpCO2On = 0;
    }
    if (Float.isInfinite(road3UnSpCO2On)) {
      road3UnSpCO2On = 0;
    }
    if (Float.isInfinite(road4UnSpCO2On)) {
      road4UnSpCO2On = 0;
    }
    if (Float.isInfinite(road1CongSpCO2On)) {
      road1CongSpCO2On = 0;
    }
    if (Float.isInfinite(road2CongSpCO2On)) {
      road2CongSpCO2On = 0;
    }
    if (Float.isInfinite(road3CongSpCO2On)) {
      road3CongSpCO2On = 0;
    }
    if (Float.isInfinite(road4CongSpCO2On)) {
      road4CongSpCO2On = 0;
    }

    // When co2Measurement is 2, every road CO2 value is multiplied by 1.61 after the infinity
    // clean-up. The adjusted and AC CO2 columns are left unscaled.
    if (co2Measurement == 2) {
      road1UnEcCO2Off = road1UnEcCO2Off * 1.61f;
      road2UnEcCO2Off = road2UnEcCO2Off * 1.61f;
      road3UnEcCO2Off = road3UnEcCO2Off * 1.61f;
      road4UnEcCO2Off = road4UnEcCO2Off * 1.61f;
      road1CongEcCO2Off = road1CongEcCO2Off * 1.61f;
      road2CongEcCO2Off = road2CongEcCO2Off * 1.61f;
      road3CongEcCO2Off = road3CongEcCO2Off * 1.61f;
      road4CongEcCO2Off = road4CongEcCO2Off * 1.61f;
      road1UnSpCO2Off = road1UnSpCO2Off * 1.61f;
      road2UnSpCO2Off = road2UnSpCO2Off * 1.61f;
      road3UnSpCO2Off = road3UnSpCO2Off * 1.61f;
      road4UnSpCO2Off = road4UnSpCO2Off * 1.61f;
      road1CongSpCO2Off = road1CongSpCO2Off * 1.61f;
      road2CongSpCO2Off = road2CongSpCO2Off * 1.61f;
      road3CongSpCO2Off = road3CongSpCO2Off * 1.61f;
      road4CongSpCO2Off = road4CongSpCO2Off * 1.61f;
      road1UnEcCO2On = road1UnEcCO2On * 1.61f;
      road2UnEcCO2On = road2UnEcCO2On * 1.61f;
      road3UnEcCO2On = road3UnEcCO2On * 1.61f;
      road4UnEcCO2On = road4UnEcCO2On * 1.61f;
      road1CongEcCO2On = road1CongEcCO2On * 1.61f;
      road2CongEcCO2On = road2CongEcCO2On * 1.61f;
      road3CongEcCO2On = road3CongEcCO2On * 1.61f;
      road4CongEcCO2On = road4CongEcCO2On * 1.61f;
      road1UnSpCO2On = road1UnSpCO2On * 1.61f;
      road2UnSpCO2On = road2UnSpCO2On * 1.61f;
      road3UnSpCO2On = road3UnSpCO2On * 1.61f;
      road4UnSpCO2On = road4UnSpCO2On * 1.61f;
      road1CongSpCO2On = road1CongSpCO2On * 1.61f;
      road2CongSpCO2On = road2CongSpCO2On * 1.61f;
      road3CongSpCO2On = road3CongSpCO2On * 1.61f;
      road4CongSpCO2On = road4CongSpCO2On * 1.61f;
    }

    // Each cross check multiplies MPG by CO2, which gives back fuelDensity whenever the MPG is
    // non-zero and the value is finite.
    float urbanCrossCheck = (adjustedUrbanMPG * adjustedUrbanCO2);
    float extraUrbanCrossCheck = (adjustedExtraUrbanMPG * adjustedExtraUrbanCO2);
    float combinedCrossCheck = (adjustedCombinedMPG * adjustedCombinedCO2);
    // The value -1 marks that no official combined MPG was entered. The division happens only when
    // the amount is non-zero.
    float combinedMPGVarianceToOfficial = -1;
    float combinedMPGElectricACVarianceToOfficial = -1;
    if (this.officialCombinedMPG.getAmount() != 0) {
      combinedMPGVarianceToOfficial = adjustedCombinedMPG / (float) this.officialCombinedMPG.getAmount() - 1;
      combinedMPGElectricACVarianceToOfficial
              = adjustedCombinedMPGElectricAC / (float) this.officialCombinedMPG.getAmount() - 1;
    }

    // The electricity adjustment and the AC adjustment are the steps from plain to electric to
    // electric-with-AC combined MPG.
    float electricityAdjustment = (adjustedCombinedMPGElectric - adjustedCombinedMPG);
    float acAdjustment = (adjustedCombinedMPGElectricAC - adjustedCombinedMPGElectric);

    // The old results and alerts are deleted and committed before any new alert or row is written.
    // If a later step throws, the session is left with no true MPG row.
    try {
      String delete = " delete from tblTestSessionTrueMPG "
                      + "where  TestSessionID = " + testSessionID;

      Params.db_statement.executeUpdate(delete);

      delete = " delete from tblTestSessionAlert "
               + "where  TestSessionID = " + testSessionID;

      Params.db_statement.executeUpdate(delete);

      // The commit assumes the connection is not in auto-commit mode, so the rollbacks below can
      // undo a partial delete.
      Params.db.commit();
    }
    catch (SQLException ex) {
      try {
        Params.db.rollback();
      }
      catch (SQLException ey) {
      }
      /*
       * Re-throw errors
       */
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                          + "]" + " Database error code:" + ex.getErrorCode()
      );
    }
    catch (Exception ex) {
      try {
        Params.db.rollback();
      }
      catch (SQLException ey) {
      }
      /*
       * Re-throw errors
       */
      throw ex;
    }

    // Alert IDs start at 1 and increase by one for each alert raised in this run, in the order of
    // the checks below.
    int alertID = 0;
    DecimalFormat numFormat1 = new DecimalFormat("#,##0.0");
    DecimalFormat numFormat2 = new DecimalFormat("#,##0.00");

    /*
     * Check if the final adjusted combined MPG figure is greater than the
     * official combined MPG.
     */
    if (Params.round(adjustedCombinedMPG, 1) > this.officialCombinedMPG.getAmount()) {
      createTestSessionAlert(++alertID, "Adjusted combined MPG (" + numFormat1.format(Params.round(adjustedCombinedMPG, 1))
                                        + ") > Official combined MPG (" + this.officialCombinedMPG.getText() + ")");
    }

    /*
     * Check if the final adjusted urban MPG figure is greater than the
     * official urban MPG.
     */
    if (Params.round(adjustedUrbanMPG, 1) > this.officialUrbanMPG.getAmount()) {
      createTestSessionAlert(++alertID, "Adjusted urban MPG (" + numFormat1.format(Params.round(adjustedUrbanMPG, 1))
                                        + ") > Official urban MPG (" + this.officialUrbanMPG.getText() + ")");
    }

    /*
     * Check if the final adjusted extra-urban MPG figure is greater than the
     * official extra-urban MPG.
     */
    if (Params.round(adjustedExtraUrbanMPG, 1) > this.officialExtraUrbanMPG.getAmount()) {
      createTestSessionAlert(++alertID, "Adjusted extra-urban MPG (" + numFormat1.format(Params.round(adjustedExtraUrbanMPG, 1))
                                        + ") > Official extra-urban MPG (" + this.officialExtraUrbanMPG.getText() + ")");
    }

    /*
     * Check if the final adjusted combined MPG figure is below 70% of the
     * official combined MPG.
     *
     * Action: Raise a warning.
     */
    if (Params.round(adjustedCombinedMPG, 1) < Params.round(this.officialCombinedMPG.getAmount() * 0.7, 1)) {
      createTestSessionAlert(++alertID, "Adjusted combined MPG (" + numFormat1.format(Params.round(adjustedCombinedMPG, 1))
                                        + ") < 70% Official combined MPG (" + numFormat1.format(Params.round(this.officialCombinedMPG.getAmount() * 0.7, 1)) + ")");
    }

    /*
     * Check if the final adjusted urban MPG figure is below 70% of the
     * official urban MPG.
     *
     * Action: Raise a warning.
     */
    if (Params.round(adjustedUrbanMPG, 1) < Params.round(this.officialUrbanMPG.getAmount() * 0.7, 1)) {
      createTestSessionAlert(++alertID, "Adjusted urban MPG (" + numFormat1.format(Params.round(adjustedUrbanMPG, 1))
                                        + ") < 70% Official urban MPG (" + numFormat1.format(Params.round(this.officialUrbanMPG.getAmount() * 0.7, 1)) + ")");
    }

    /*
     * Check if the final adjusted extra-urban MPG figure is below 70% of the
     * official extra-urban MPG.
     *
     * Action: Raise a warning.
     */
    if (Params.round(adjustedExtraUrbanMPG, 1) < Params.round(this.officialExtraUrbanMPG.getAmount() * 0.7, 1)
    ) {
      createTestSessionAlert(++alertID, "Adjusted extra-urban MPG (" + numFormat1.format(Params.round(adjustedExtraUrbanMPG, 1))
                                        + ") < 70% Official extra-urban MPG (" + numFormat1.format(Params.round(this.officialExtraUrbanMPG.getAmount() * 0.7, 1)) + ")");
    }

    /*
     * Check if adjusted combined MPG figure is greater than 110% ECU X-Ref value.
     */
    if (Params.round(adjustedCombinedMPG, 1) > Params.round(this.ecuXRef.getAmount() * 1.1, 2)) {
      createTestSessionAlert(++alertID, "Adjusted combined MPG (" + numFormat1.format(Params.round(adjustedCombinedMPG, 1))
                                        + ") > 110% ECU X-Ref (" + numFormat2.format(Params.round(this.ecuXRef.getAmount() * 1.1, 2)) + ")");
    }

    /*
     * Check if adjusted combined MPG figure is less than 90% ECU X-Ref value.
     */
    if (Params.round(adjustedCombinedMPG, 1) < Params.round(this.ecuXRef.getAmount() * 0.9, 2)) {
      createTestSessionAlert(++alertID, "Adjusted combined MPG (" + numFormat1.format(Params.round(adjustedCombinedMPG, 1))
                                        + ") < 90% ECU X-Ref (" + numFormat2.format(Params.round(this.ecuXRef.getAmount() * 0.9, 2)) + ")");
    }

    /*
     * Check if highest adjusted urban MPG value among individual tests is greater than
     * 110% of the lowest adjusted urban MPG value.
     */
    if (Params.round(highestAdjustedUrbanMPG, 1) > Params.round(lowestAdjustedUrbanMPG * 1.1f, 1)) {
      createTestSessionAlert(++alertID, "Highest adjusted urban MPG value (" + numFormat1.format(Params.round(highestAdjustedUrbanMPG, 1))
                                        + ") > 110% lowest value (" + numFormat1.format(Params.round(lowestAdjustedUrbanMPG * 1.1f, 1)) + ")");
    }

    /*
     * Check if highest adjusted extra-urban MPG value among individual tests is greater than
     * 110% of the lowest adjusted extra-urban MPG value.
     */
    if (Params.round(highestAdjustedExtraUrbanMPG, 1) > Params.round(lowestAdjustedExtraUrbanMPG * 1.1f, 1)) {
      createTestSessionAlert(++alertID, "Highest adjusted extra-urban MPG value (" + numFormat1.format(Params.round(highestAdjustedExtraUrbanMPG, 1))
                                        + ") > 110% lowest value (" + numFormat1.format(Params.round(lowestAdjustedExtraUrbanMPG * 1.1f, 1)) + ")");
    }

    /*
     * Check if data points exceeded the maximum exhaust temperature set in tblParameters
     */
    if (maxExhaustTemperature > 0) {
      int pointsExceedingMaxExhaustTemp = 0;

      // The limit is concatenated as a float, so its text form is whatever Java produces for it,
      // such as 95.0.
      query = " select count(*) "
              + "from   tblTestSessionData "
              + "where  TestSessionID = " + testSessionID
              + " and    ExhaustTemperature > " + maxExhaustTemperature;

      try {
        ResultSet resultSet = Params.db_statement.executeQuery(query);

        if (resultSet.next()) {
          pointsExceedingMaxExhaustTemp = resultSet.getInt(1);
        }
        resultSet.close();
      }
      catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                            + "]" + " Database error code:" + ex.getErrorCode()
        );
      }

      if (pointsExceedingMaxExhaustTemp > 0) {
        // The singular and plural wording is chosen from the count, and the limit is printed in
        // its raw float form.
        if (pointsExceedingMaxExhaustTemp == 1) {
          createTestSessionAlert(++alertID, pointsExceedingMaxExhaustTemp + " Data point has an exhaust temeperate higher than " + maxExhaustTemperature);
        }
        else {
          createTestSessionAlert(++alertID, pointsExceedingMaxExhaustTemp + " Data points have an exhaust temeperate higher than " + maxExhaustTemperature);
        }
      }
    }

    /*
     * Check that the calculated ACEffectCO2Urban figure is not below the minimum uplift
     * set in tblParameters
     */
    if (minACUplift > 0
        &&
        ACEffectCO2Urban < minACUplift
    ) {
      createTestSessionAlert(++alertID, "ACEffectCO2Urban (" + numFormat1.format(Params.round(ACEffectCO2Urban, 1))
                                        + ") < min value (" + minACUplift + ")");
    }
    /*
     * Check that the calculated ACEffectCO2Urban figure is not above the maximum uplift
     * set in tblParameters
     */
    if (maxACUplift > 0
        &&
        ACEffectCO2Urban > maxACUplift
    ) {
      createTestSessionAlert(++alertID, "ACEffectCO2Urban (" + numFormat1.format(Params.round(ACEffectCO2Urban, 1))
                                        + ") > max value (" + maxACUplift + ")");
    }
    if (minACUplift > 0
        &&
        ACEffectCO2ExtraUrban < minACUplift
    ) {
      createTestSessionAlert(++alertID, "ACEffectCO2ExtraUrban (" + numFormat1.format(Params.round(ACEffectCO2ExtraUrban, 1))
                                        + ") < min value (" + minACUplift + ")");
    }
    if (maxACUplift > 0
        &&
        ACEffectCO2ExtraUrban > maxACUplift
    ) {
      createTestSessionAlert(++alertID, "ACEffectCO2ExtraUrban (" + numFormat1.format(Params.round(ACEffectCO2ExtraUrban, 1))
                                        + ") > max value (" + maxACUplift + ")");
    }

    // The column list and the values list must stay in the same order and have the same length.
    // Float values are written using Java's text form, so a NaN that reaches this point produces
    // invalid SQL.
    try {
      String saveStatement = " insert into tblTestSessionTrueMPG "
                             + "  (TestSessionID,"
                             + "	P1,"
                             + "    P2,"
                             + "    P3,"
                             + "    P4,"
                             + "    RSquared,"
                             + "    A,"
                             + "    D,"
                             + "    R,"
                             + "    F,"
                             + "    SAF1,"
                             + "    SAF2,"
                             + "    AAF1,"
                             + "    AAF2,"
                             + "    HAF1,"
                             + "    HAF2,"
                             + "    SpeedAdjustment,"
                             + "    AccelerationAdjustment,"
                             + "    InclinationAdjustment,"
                             + "	TestedUrbanMPG,"
                             + "	TestedExtraUrbanMPG,"
                             + "	TestedCombinedMPG,"
                             + "	TestedUrbanCO2,"
                             + "	TestedExtraUrbanCO2,"
                             + "	TestedCombinedCO2,"
                             + "	TestedUrbanMPH,"
                             + "	TestedExtraUrbanMPH,"
                             + "	TestedCombinedMPH,"
                             + "	AdjustedUrbanMPG,"
                             + "	AdjustedUrbanMPGElectric,"
                             + "	AdjustedUrbanMPGElectricAC,"
                             + "	AdjustedExtraUrbanMPG,"
                             + "	AdjustedExtraUrbanMPGElectric,"
                             + "	AdjustedExtraUrbanMPGElectricAC,"
                             + "	AdjustedCombinedMPG,"
                             + "	AdjustedCombinedMPGElectric,"
                             + "	AdjustedCombinedMPGElectricAC,"
                             + "	AdjustedUrbanCO2,"
                             + "	AdjustedUrbanCO2AC,"
                             + "	AdjustedExtraUrbanCO2,"
                             + "	AdjustedExtraUrbanCO2AC,"
                             + "	AdjustedCombinedCO2,"
                             + "	AdjustedCombinedCO2AC,"
                             + "	AggressiveDrivingPenalty,"
                             + "    CongestionPenalty,"
                             + "    Road1UnEcMPG,"
                             + "    Road2UnEcMPG,"
                             + "    Road3UnEcMPG,"
                             + "    Road4UnEcMPG,"
                             + "    Road1CongEcMPG,"
                             + "    Road2CongEcMPG,"
                             + "    Road3CongEcMPG,"
                             + "    Road4CongEcMPG,"
                             + "    Road1UnSpMPG,"
                             + "    Road2UnSpMPG,"
                             + "    Road3UnSpMPG,"
                             + "    Road4UnSpMPG,"
                             + "    Road1CongSpMPG,"
                             + "    Road2CongSpMPG,"
                             + "    Road3CongSpMPG,"
                             + "    Road4CongSpMPG,"
                             + "    Road1UnEcCO2,"
                             + "    Road2UnEcCO2,"
                             + "    Road3UnEcCO2,"
                             + "    Road4UnEcCO2,"
                             + "    Road1CongEcCO2,"
                             + "    Road2CongEcCO2,"
                             + "    Road3CongEcCO2,"
                             + "    Road4CongEcCO2,"
                             + "    Road1UnSpCO2,"
                             + "    Road2UnSpCO2,"
                             + "    Road3UnSpCO2,"
                             + "    Road4UnSpCO2,"
                             + "    Road1CongSpCO2,"
                             + "    Road2CongSpCO2,"
                             + "    Road3CongSpCO2,"
                             + "    Road4CongSpCO2,"
                             + "    Road1UnEcMPGOn,"
                             + "    Road2UnEcMPGOn,"
                             + "    Road3UnEcMPGOn,"
                             + "    Road4UnEcMPGOn,"
                             + "    Road1CongEcMPGOn,"
                             + "    Road2CongEcMPGOn,"
                             + "    Road3CongEcMPGOn,"
                             + "    Road4CongEcMPGOn,"
                             + "    Road1UnSpMPGOn,"
                             + "    Road2UnSpMPGOn,"
                             + "    Road3UnSpMPGOn,"
                             + "    Road4UnSpMPGOn,"
                             + "    Road1CongSpMPGOn,"
                             + "    Road2CongSpMPGOn,"
                             + "    Road3CongSpMPGOn,"
                             + "    Road4CongSpMPGOn,"
                             + "    Road1UnEcCO2On,"
                             + "    Road2UnEcCO2On,"
                             + "    Road3UnEcCO2On,"
                             + "    Road4UnEcCO2On,"
                             + "    Road1CongEcCO2On,"
                             + "    Road2CongEcCO2On,"
                             + "    Road3CongEcCO2On,"
                             + "    Road4CongEcCO2On,"
                             + "    Road1UnSpCO2On,"
                             + "    Road2UnSpCO2On,"
                             + "    Road3UnSpCO2On,"
                             + "    Road4UnSpCO2On,"
                             + "    Road1CongSpCO2On,"
                             + "    Road2CongSpCO2On,"
                             + "    Road3CongSpCO2On,"
                             + "    Road4CongSpCO2On,"
                             + "    UrbanCrossCheck,"
                             + "    ExtraUrbanCrossCheck,"
                             + "    CombinedCrossCheck,"
                             + "    CombinedMPGVarianceToOfficial,"
                             + "    CombinedMPGElectricACVarianceToOfficial,"
                             + "    BaseCombinedMPG,"
                             + "    ACAdjustment,"
                             + "    ElectricityAdjustment,"
                             + "    ACEffectMPGUrban,"
                             + "    ACEffectMPGExtraUrban,"
                             + "    ACEffectCO2Urban,"
                             + "    ACEffectCO2ExtraUrban)"
                             + " values ("
                             + testSessionID
                             + "," + p1
                             + "," + p2
                             + "," + p3
                             + "," + p4
                             + "," + rSquared
                             + "," + A
                             + "," + D
                             + "," + R
                             + "," + F
                             + "," + averageSAF1
                             + "," + averageSAF2
                             + "," + averageAAF1
                             + "," + averageAAF2
                             + "," + averageHAF1
                             + "," + averageHAF2
                             + "," + speedAdjustment
                             + "," + accelerationAdjustment
                             + "," + inclinationAdjustment
                             + "," + averageTestedUrbanMPG
                             + "," + averageTestedExtraUrbanMPG
                             + "," + averageTestedCombinedMPG
                             + "," + averageTestedUrbanCO2
                             + "," + averageTestedExtraUrbanCO2
                             + "," + averageTestedCombinedCO2
                             + "," + averageTestedUrbanMPH
                             + "," + averageTestedExtraUrbanMPH
                             + "," + averageTestedCombinedMPH
                             + "," + adjustedUrbanMPG
                             + "," + adjustedUrbanMPGElectric
                             + "," + adjustedUrbanMPGElectricAC
                             + "," + adjustedExtraUrbanMPG
                             + "," + adjustedExtraUrbanMPGElectric
                             + "," + adjustedExtraUrbanMPGElectricAC
                             + "," + adjustedCombinedMPG
                             + "," + adjustedCombinedMPGElectric
                             + "," + adjustedCombinedMPGElectricAC
                             + "," + adjustedUrbanCO2
                             + "," + adjustedUrbanCO2AC
                             + "," + adjustedExtraUrbanCO2
                             + "," + adjustedExtraUrbanCO2AC
                             + "," + adjustedCombinedCO2
                             + "," + adjustedCombinedCO2AC
                             + "," + aggressiveDrivingPenalty
                             + "," + congestionPenalty
                             + "," + road1UnEcMPGOff
                             + "," + road2UnEcMPGOff
                             + "," + road3UnEcMPGOff
                             + "," + road4UnEcMPGOff
                             + "," + road1CongEcMPGOff
                             + "," + road2CongEcMPGOff
                             + "," + road3CongEcMPGOff
                             + "," + road4CongEcMPGOff
                             + "," + road1UnSpMPGOff
                             + "," + road2UnSpMPGOff
                             + "," + road3UnSpMPGOff
                             + "," + road4UnSpMPGOff
                             + "," + road1CongSpMPGOff
                             + "," + road2CongSpMPGOff
                             + "," + road3CongSpMPGOff
                             + "," + road4CongSpMPGOff
                             + "," + road1UnEcCO2Off
                             + "," + road2UnEcCO2Off
                             + "," + road3UnEcCO2Off
                             + "," + road4UnEcCO2Off
                             + "," + road1CongEcCO2Off
                             + "," + road2CongEcCO2Off
                             + "," + road3CongEcCO2Off
                             + "," + road4CongEcCO2Off
                             + "," + road1UnSpCO2Off
                             + "," + road2UnSpCO2Off
                             + "," + road3UnSpCO2Off
                             + "," + road4UnSpCO2Off
                             + "," + road1CongSpCO2Off
                             + "," + road2CongSpCO2Off
                             + "," + road3CongSpCO2Off
                             + "," + road4CongSpCO2Off
                             + "," + road1UnEcMPGOn
                             + "," + road2UnEcMPGOn
                             + "," + road3UnEcMPGOn
                             + "," + road4UnEcMPGOn
                             + "," + road1CongEcMPGOn
                             + "," + road2CongEcMPGOn
                             + "," + road3CongEcMPGOn
                             + "," + road4CongEcMPGOn
                             + "," + road1UnSpMPGOn
                             + "," + road2UnSpMPGOn
                             + "," + road3UnSpMPGOn
                             + "," + road4UnSpMPGOn
                             + "," + road1CongSpMPGOn
                             + "," + road2CongSpMPGOn
                             + "," + road3CongSpMPGOn
                             + "," + road4CongSpMPGOn
                             + "," + road1UnEcCO2On
                             + "," + road2UnEcCO2On
                             + "," + road3UnEcCO2On
                             + "," + road4UnEcCO2On
                             + "," + road1CongEcCO2On
                             + "," + road2CongEcCO2On
                             + "," + road3CongEcCO2On
                             + "," + road4CongEcCO2On
                             + "," + road1UnSpCO2On
                             + "," + road2UnSpCO2On
                             + "," + road3UnSpCO2On
                             + "," + road4UnSpCO2On
                             + "," + road1CongSpCO2On
                             + "," + road2CongSpCO2On
                             + "," + road3CongSpCO2On
                             + "," + road4CongSpCO2On
                             + "," + urbanCrossCheck
                             + "," + extraUrbanCrossCheck
                             + "," + combinedCrossCheck
                             + "," + combinedMPGVarianceToOfficial
                             + "," + combinedMPGElectricACVarianceToOfficial
                             + "," + baseCombinedMPG
                             + "," + acAdjustment
                             + "," + electricityAdjustment
                             + "," + ACEffectMPGUrban
                             + "," + ACEffectMPGExtraUrban
                             + "," + ACEffectCO2Urban
                             + "," + ACEffectCO2ExtraUrban
                             + ")";

      // The insert is committed on its own, after the delete commit. The alerts created above are
      // not undone if it fails.
      Params.db_statement.executeUpdate(saveStatement);
      Params.db.commit();
    }
    catch (SQLException ex) {
      try {
        Params.db.rollback();
      }
      catch (SQLException ey) {
      }
      /*
       * Re-throw errors
       */
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                          + "]" + " Database error code:" + ex.getErrorCode()
      );
    }
    catch (Exception ex) {
      try {
        Params.db.rollback();
      }
      catch (SQLException ey) {
      }
      /*
       * Re-throw errors
       */
      throw ex;
    }
  }
}
