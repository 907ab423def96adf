/*
 * Brings the database schema up to the version this code expects, currently 23. checkVersion reads
 * the stored number from row ID 1 of tblDatabaseVersion. It then calls applyDatabaseUpdate once
 * for each missing version, in ascending order. Each call runs the statements for that version,
 * writes the new number and commits, so the stored version moves up one step at a time. If a run
 * stops on an error, the stored number stays at the last step that got that far, and the next run
 * starts from there. Both methods use the connection and statement held in Params.
 */
package com.welrira.truempg;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DatabaseVersion {
	
	/**
	 * Holds the version read by the last checkVersion call. It starts at 0 and is only changed
	 * when a row with ID 1 is found, so an empty version table makes every step from 1 upward run.
	 */
	private static int databaseVersion = 0;
	
	/**
	 * Throws on any failure. An SQLException from the read is rethrown as a plain Exception whose
	 * message carries the SQL state and the vendor error code.
	 */
	public static void checkVersion() throws Exception {
		
		String query = " select Version from	 tblDatabaseVersion where	 ID = 1";
	    
	    try {
		    ResultSet resultSet = Params.db_statement.executeQuery(query);
		    // Only the first row is read. With no matching row, databaseVersion keeps its value
		    // and the loop below starts one above it.
		    if (resultSet.next()) {
		    	databaseVersion = resultSet.getInt(1);
		    }
		
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
	    
	    // Apply every schema update after the stored version, up to version 23
	    if (databaseVersion < 23) {
	    	// Worked example: a stored version of 20 gives calls for 21, 22 and 23, and a stored
	    	// 23 or higher runs nothing. The first step that throws ends the loop, so later
	    	// versions are not attempted on this run.
	    	for (int version = databaseVersion + 1; version <= 23; version++) {
	    		try {
			    	applyDatabaseUpdate(version);	
	    		} catch (Exception ex) {
	    			throw ex;
	    		}
	    	}
	    }
	 
	}
	
	/**
	 * Runs the statements for exactly one version, then records that version number. A version
	 * with no branch here, such as 1, only records the number. An SQLException from a schema
	 * statement leaves the method unwrapped, before the version row is written, so that version
	 * stays pending for the next run.
	 */
	private static void applyDatabaseUpdate(int version) throws Exception {
		
		// Reused for every statement text, including the final version write.
		String update = "";
		
		System.out.println("Apply database changes for database version:" + version);
		
		// The statements in each branch run in the order written, and later ones can depend on
		// objects made earlier in the same branch or by lower versions.
		if (version == 2) {
			update = " ALTER TABLE tblTestSession ADD   EngineSize FLOAT NULL,       DrivenWheels SMALLINT NULL,       Notes NTEXT NULL";
			Params.db_statement.executeUpdate(update);
			update = " ALTER TABLE tblTestSessionTrueMPG ADD   UrbanCrossCheck FLOAT NULL,       ExtraUrbanCrossCheck FLOAT NULL,       CombinedCrossCheck FLOAT NULL";
			Params.db_statement.executeUpdate(update);
		}

		if (version == 3) {
			update = " ALTER TABLE tblTestSession ADD   StartMileage INT NULL";
			Params.db_statement.executeUpdate(update);
		}
		
		if (version == 4) {
			update = " ALTER TABLE tblTestSessionTrueMPG ADD   CombinedMPGVarianceToOfficial FLOAT NULL";
			Params.db_statement.executeUpdate(update);
		}

		if (version == 5) {
			update = " ALTER TABLE tblTestSessionTrueMPG ADD   A FLOAT NULL,       D FLOAT NULL,       R FLOAT NULL,       F FLOAT NULL,       SAF1 FLOAT NULL,       SAF2 FLOAT NULL,       AAF1 FLOAT NULL,       AAF2 FLOAT NULL,       HAF1 FLOAT NULL,       HAF2 FLOAT NULL,       SpeedAdjustment FLOAT NULL,       AccelerationAdjustment FLOAT NULL,       InclinationAdjustment FLOAT NULL";
			Params.db_statement.executeUpdate(update);
		}

		if (version == 6) {
			update = " ALTER TABLE tblTestSessionData ADD   InstantaneousCO2EmmissionsBlank CHAR(1) NULL,       VehicleSpeedFromComputerBlank CHAR(1) NULL,       VehicleSpeedFromGPSBlank CHAR(1) NULL,       AltitudeFromGPSBlank CHAR(1) NULL";
			Params.db_statement.executeUpdate(update);
		}

		if (version == 7) {
			update = " ALTER TABLE tblFuelType ADD   FuelDensity FLOAT NULL";
			Params.db_statement.executeUpdate(update);
		}
		
		if (version == 8) {
			update = " ALTER TABLE tblTestSessionTrueMPG ADD   BaseCombinedMPG FLOAT NULL";
			Params.db_statement.executeUpdate(update);
		}
		
		if (version == 9) {
			update = " ALTER TABLE tblTestSession ALTER COLUMN Power NVARCHAR(50) NULL";
			Params.db_statement.executeUpdate(update);
		}

		
		if (version == 10) {
			update = " ALTER TABLE tblTestSession ADD   BatterySize SMALLINT NULL,       EndMileage INT NULL,       DrivingSetting NVARCHAR(200) NULL,       OfficialKerbWeight INT NULL,       ActualWeightEmpty INT NULL,       PreTestWeight INT NULL,       PostTestWeight INT NULL,       FlowMeterSize SMALLINT NULL,       AmbientTemperature FLOAT NULL,       Humidity FLOAT NULL,       AmbientPressure FLOAT NULL,       TestDrivers NVARCHAR(250) NULL";
			Params.db_statement.executeUpdate(update);
			update = " ALTER TABLE tblTestSessionResults ADD   Miles FLOAT NULL,       Seconds SMALLINT NULL,       FuelConsumed FLOAT NULL,       MarkerStart SMALLINT NULL,       MarkerEnd SMALLINT NULL,       StartCharge FLOAT NULL,       EndCharge FLOAT NULL";
			Params.db_statement.executeUpdate(update);
			// The table, its index on TestSessionID and then the composite primary key are created
			// in that order. The constraint can only be added once the table exists.
			update = " CREATE TABLE tblTestSessionAlert ( TestSessionID INT NOT NULL, ID SMALLINT NOT NULL, AlertText NVARCHAR(500) NOT NULL)";
			Params.db_statement.executeUpdate(update);
			update = " CREATE INDEX tblTestSessionAlertidx1 ON tblTestSessionAlert(TestSessionID)";
			Params.db_statement.executeUpdate(update);
			update = " ALTER TABLE tblTestSessionAlert ADD CONSTRAINT PK_tblTestSessionAlert PRIMARY KEY (TestSessionID,ID)";
			Params.db_statement.executeUpdate(update);
			update = " ALTER TABLE tblParameters ADD   UrbanSpeedBenchmark FLOAT NULL,       ExtraUrbanSpeedBenchmark FLOAT NULL,       CombinedSpeedBenchmark FLOAT NULL,       AccelerationRateBenchmark FLOAT NULL,       InclinationRateBenchmark FLOAT NULL";
			Params.db_statement.executeUpdate(update);
		}
		
		if (version == 11) {
			update = " ALTER TABLE tblParameters ADD   AdjustedCombinedMPGFormula SMALLINT NULL";
			Params.db_statement.executeUpdate(update);
		}
		
		if (version == 12) {
			update = " ALTER TABLE tblTestSessionData ADD   ExhaustTemperature FLOAT NULL";
			Params.db_statement.executeUpdate(update);
			update = " ALTER TABLE tblParameters ADD   MaxExhaustTemperature FLOAT NULL";
			Params.db_statement.executeUpdate(update);
		}
		
		if (version == 13) {
			// sp_RENAME is the SQL Server rename procedure. The two existing benchmark columns
			// become the urban ones, and then the extra-urban counterparts are added under new
			// names.
			update = " sp_RENAME 'tblParameters.AccelerationRateBenchmark' , 'UrbanAccelerationRateBenchmark', 'COLUMN'";
			Params.db_statement.executeUpdate(update);
			update = " sp_RENAME 'tblParameters.InclinationRateBenchmark' , 'UrbanInclinationRateBenchmark', 'COLUMN'";
			Params.db_statement.executeUpdate(update);
			update = " ALTER TABLE tblParameters ADD   ExtraUrbanAccelerationRateBenchmark FLOAT NULL,       ExtraUrbanInclinationRateBenchmark FLOAT NULL";
			Params.db_statement.executeUpdate(update);
		}

		if (version == 14) {
			update = " ALTER TABLE tblParameters ADD   FuelConsumption SMALLINT NULL";
			Params.db_statement.executeUpdate(update);
			// Uses the same create, index, primary key order as the alert table in version 10.
			update = " CREATE TABLE tblTestSessionAirCon ( TestSessionID INT NOT NULL, ID SMALLINT NOT NULL, OffCO2 FLOAT NULL, OffSeconds SMALLINT NULL, MaxCO2 FLOAT NULL, MaxSeconds SMALLINT NULL)";
			Params.db_statement.executeUpdate(update);
			update = " CREATE INDEX tblTestSessionAirConidx1 ON tblTestSessionAirCon(TestSessionID)";
			Params.db_statement.executeUpdate(update);
			update = " ALTER TABLE tblTestSessionAirCon ADD CONSTRAINT PK_tblTestSessionAirCon PRIMARY KEY (TestSessionID,ID)";
			Params.db_statement.executeUpdate(update);
		}
		
		if (version == 15) {
			update = " ALTER TABLE tblParameters ADD   ElectricalEnergyPetrol FLOAT NULL,       ElectricalEnergyDiesel FLOAT NULL";
			Params.db_statement.executeUpdate(update);
			update = " ALTER TABLE tblFuelType ADD   ElectricalEnergyType TINYINT NULL";
			Params.db_statement.executeUpdate(update);
			update = " ALTER TABLE tblTestSessionResults ADD   MPGElectric FLOAT NULL";
			Params.db_statement.executeUpdate(update);
			update = " ALTER TABLE tblTestSessionTrueMPG ADD   ElectricityAdjustment FLOAT NULL";
			Params.db_statement.executeUpdate(update);
		}

		
		
		if (version == 16) {
			update = " ALTER TABLE tblParameters ADD   AverageACLoad SMALLINT NULL,       TestDuration SMALLINT NULL,       TestLength FLOAT NULL,       UrbanSpeedMinimum SMALLINT NULL,       UrbanSpeedMaximum SMALLINT NULL,       ExtraUrbanSpeedMinimum SMALLINT NULL,       ExtraUrbanSpeedMaximum SMALLINT NULL";
			Params.db_statement.executeUpdate(update);
			update = " ALTER TABLE tblTestSessionTrueMPG ADD   EffectOfACOnCombinedMPG FLOAT NULL";
			Params.db_statement.executeUpdate(update);
		}

		
		if (version == 17) {
			// Widens BatterySize, which version 10 added as SMALLINT, to FLOAT.
			update = " ALTER TABLE tblTestSession ALTER COLUMN BatterySize FLOAT NULL";
			Params.db_statement.executeUpdate(update);
			// Renames TestDuration, which version 16 added. A fresh install therefore runs 16 then
			// 17 and ends with TestDurationUrban plus the TestDurationExtraUrban column added
			// next.
			update = " sp_RENAME 'tblParameters.TestDuration' , 'TestDurationUrban', 'COLUMN'";
			Params.db_statement.executeUpdate(update);
			update = " ALTER TABLE tblParameters ADD   MinACUplift FLOAT NULL,       MaxACUplift FLOAT NULL,       TestDurationExtraUrban SMALLINT NULL,       CO2Measurement SMALLINT NULL";
			Params.db_statement.executeUpdate(update);
			update = " ALTER TABLE tblTestSessionResults ADD   ACOnOff SMALLINT NULL";
			Params.db_statement.executeUpdate(update);
			update = " ALTER TABLE tblTestSessionTrueMPG ADD   AdjustedCombinedMPGElectric FLOAT NULL,       AdjustedCombinedMPGElectricAC FLOAT NULL,       CombinedMPGElectricACVarianceToOfficial FLOAT NULL,       ACAdjustment FLOAT NULL,       AdjustedUrbanMPGElectric FLOAT NULL,       AdjustedUrbanMPGElectricAC FLOAT NULL,       AdjustedExtraUrbanMPGElectric FLOAT NULL,       AdjustedExtraUrbanMPGElectricAC FLOAT NULL,       AdjustedUrbanCO2AC FLOAT NULL,       AdjustedExtraUrbanCO2AC FLOAT NULL";
			Params.db_statement.executeUpdate(update);
		}

		
		if (version == 18) {
			update = " ALTER TABLE tblTestSessionTrueMPG ADD   AdjustedCombinedCO2AC FLOAT NULL,       ACEffectMPGUrban FLOAT NULL,       ACEffectMPGExtraUrban FLOAT NULL,       ACEffectCO2Urban FLOAT NULL,       ACEffectCO2ExtraUrban FLOAT NULL";
			Params.db_statement.executeUpdate(update);
		}

		
		if (version == 19) {
			update = " ALTER TABLE tblTestSession ADD   VehicleModelYear NVARCHAR(4) NULL";
			Params.db_statement.executeUpdate(update);
		}

		
		if (version == 20) {
			update = " ALTER TABLE tblTestSessionTrueMPG ADD   Road1UnEcMPGOn FLOAT NULL,       Road2UnEcMPGOn FLOAT NULL,       Road3UnEcMPGOn FLOAT NULL,       Road4UnEcMPGOn FLOAT NULL,       Road1CongEcMPGOn FLOAT NULL,       Road2CongEcMPGOn FLOAT NULL,       Road3CongEcMPGOn FLOAT NULL,       Road4CongEcMPGOn FLOAT NULL,       Road1UnSpMPGOn FLOAT NULL,       Road2UnSpMPGOn FLOAT NULL,       Road3UnSpMPGOn FLOAT NULL,       Road4UnSpMPGOn FLOAT NULL,       Road1CongSpMPGOn FLOAT NULL,       Road2CongSpMPGOn FLOAT NULL,       Road3CongSpMPGOn FLOAT NULL,       Road4CongSpMPGOn FLOAT NULL,       Road1UnEcCO2On FLOAT NULL,       Road2UnEcCO2On FLOAT NULL,       Road3UnEcCO2On FLOAT NULL,       Road4UnEcCO2On FLOAT NULL,       Road1CongEcCO2On FLOAT NULL,       Road2CongEcCO2On FLOAT NULL,       Road3CongEcCO2On FLOAT NULL,       Road4CongEcCO2On FLOAT NULL,       Road1UnSpCO2On FLOAT NULL,       Road2UnSpCO2On FLOAT NULL,       Road3UnSpCO2On FLOAT NULL,       Road4UnSpCO2On FLOAT NULL,       Road1CongSpCO2On FLOAT NULL,       Road2CongSpCO2On FLOAT NULL,       Road3CongSpCO2On FLOAT NULL,       Road4CongSpCO2On FLOAT NULL";
			Params.db_statement.executeUpdate(update);
		}

		
		if (version == 21) {
			update = " ALTER TABLE tblParameters ADD   MaxEngineCoolantTempPct FLOAT NULL";
			Params.db_statement.executeUpdate(update);
			// Runs as its own statement after the ALTER, so the column exists when the UPDATE
			// runs. It sets 90.0 on every existing parameters row. The column has no default, so
			// rows inserted later start as NULL.
			update = " UPDATE tblParameters SET MaxEngineCoolantTempPct = 90.0";
			Params.db_statement.executeUpdate(update);
		}

		
		if (version == 22) {
			update = " ALTER TABLE tblTestSession ADD   EuroStage SMALLINT NULL,       MeasurementCO2 CHAR(1) NULL,       MeasurementCO CHAR(1) NULL,       MeasurementNO2 CHAR(1) NULL,       MeasurementNO CHAR(1) NULL,       MeasurementTHC CHAR(1) NULL,       MeasurementParticulates CHAR(1) NULL";
			Params.db_statement.executeUpdate(update);
		}

		
		if (version == 23) {
			// The tyre make and tyre model tables follow the same create, index, primary key
			// order. tblTestSession then gets TyreMakeID and TyreModelID columns, with no foreign
			// key constraints declared.
			update = " CREATE TABLE tblTyreMake ( ID SMALLINT NOT NULL, Description NVARCHAR(250) NULL)";
			Params.db_statement.executeUpdate(update);
			update = " CREATE INDEX tblTyreMakeidx1 ON tblTyreMake(ID)";
			Params.db_statement.executeUpdate(update);
			update = " ALTER TABLE tblTyreMake ADD CONSTRAINT PK_tblTyreMake PRIMARY KEY (ID)";
			Params.db_statement.executeUpdate(update);
			update = " CREATE TABLE tblTyreModel ( ID SMALLINT NOT NULL, Description NVARCHAR(250) NULL, TyreMakeID SMALLINT NULL)";
			Params.db_statement.executeUpdate(update);
			update = " CREATE INDEX tblTyreModelidx1 ON tblTyreModel(ID)";
			Params.db_statement.executeUpdate(update);
			update = " CREATE INDEX tblTyreModelidx2 ON tblTyreModel(TyreMakeID)";
			Params.db_statement.executeUpdate(update);
			update = " ALTER TABLE tblTyreModel ADD CONSTRAINT PK_tblTyreModel PRIMARY KEY (ID)";
			Params.db_statement.executeUpdate(update);
			update = " ALTER TABLE tblTestSession ADD   VIN NVARCHAR(50) NULL,       TyreMakeID SMALLINT NULL,       TyreModelID SMALLINT NULL,       TyreWidth SMALLINT NULL,       TyreAspectRatio SMALLINT NULL,       TyreRimDiameter SMALLINT NULL";
			Params.db_statement.executeUpdate(update);
		}

		
		
		// Reached only after every statement for this version has run without throwing.
		update = " update tblDatabaseVersion set    Version = " + version + " where  ID = 1";
		
	    try {
	  		// executeUpdate returns the number of affected rows. A result of 0 means there is no
	  		// ID 1 row yet, so the row is inserted with this version instead.
	  		if (Params.db_statement.executeUpdate(update) == 0) {
	  			PreparedStatement insert = Params.db.prepareStatement(" insert into tblDatabaseVersion (ID, Version) values (1, ?)");
	  			insert.setInt(1, version);
	  			insert.executeUpdate();
	  			insert.close();
	  		}
	  		// Commits Params.db after the version row is written or inserted.
	  		Params.db.commit();
		} catch (SQLException ex) {
			try {
				// A failed rollback is ignored so that the original SQL error is the one reported.
				Params.db.rollback();
			} catch (SQLException e) {}
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
	    
   	}
	
}
