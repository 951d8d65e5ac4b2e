-- Stand-in for the application's data server, which can't be had here: (re)creates its two
-- databases on the local MariaDB with the tables that the tag file and DatabaseQueries name, and
-- the stored procedures that the back end calls. It holds no account and no login: a login is a
-- MariaDB user with EXECUTE on both databases, and only test code adds one with its account row.
DROP DATABASE IF EXISTS CompanyInfo;
DROP DATABASE IF EXISTS SD_UserData;
CREATE DATABASE CompanyInfo;
CREATE DATABASE SD_UserData;

USE CompanyInfo;
CREATE TABLE Company (cTicker VARCHAR(20), cExchangeFK VARCHAR(10), cName VARCHAR(100),
    cSymbolType CHAR(1), cGroup VARCHAR(50), cDataUnit VARCHAR(20), cDataCurrency CHAR(3), cDelisted INT,
    PRIMARY KEY (cTicker, cExchangeFK));
CREATE TABLE Quotes (qTickerFK VARCHAR(20), qExchangeFK VARCHAR(10), qDate DATE, qCurrency CHAR(3),
    qPriceUnadjusted DOUBLE, qPriceAdjusted DOUBLE, qPriceYearlyAverage DOUBLE, qStockVolume DOUBLE,
    PRIMARY KEY (qTickerFK, qExchangeFK, qDate));
CREATE TABLE Price (pTickerFK VARCHAR(20), pExchangeFK VARCHAR(10), pDate DATE, pCurrency CHAR(3),
    pPrice DOUBLE, pPriceYearlyAverageHist DOUBLE,
    PRIMARY KEY (pTickerFK, pExchangeFK, pDate));
CREATE TABLE ValData (cTickerFK VARCHAR(20), vExchangeFK VARCHAR(10), vDate DATE, vCurrency CHAR(3),
    vMarketCap DOUBLE, vPE DOUBLE, vPB DOUBLE, vEPS DOUBLE, vDPS DOUBLE, vDividendYield DOUBLE,
    vAcgrROIC DOUBLE, vAvgROIC DOUBLE, vAcgrEPS DOUBLE, vAcgrFreeCashFlow DOUBLE, vAcgrRevenue DOUBLE,
    vEarningsToCapex DOUBLE, vEarningsToLongTermDebt DOUBLE, vGrossMargin DOUBLE, vOperatingMargin DOUBLE,
    vROIC DOUBLE, vROE DOUBLE,
    PRIMARY KEY (cTickerFK, vExchangeFK, vDate));
CREATE TABLE HistData (cTickerFK VARCHAR(20), hExchangeFK VARCHAR(10), hDate DATE, hCurrency CHAR(3),
    hRevenue DOUBLE, hIncome DOUBLE, hIncomeBeforeTax DOUBLE, hInterest DOUBLE, hInterestNonOperation DOUBLE,
    hGainLossSalesAssets DOUBLE, hOtherNet DOUBLE, hCOGS DOUBLE, hOperatingCost DOUBLE, hOperatingIncome DOUBLE,
    hDepreciationAndAmortization DOUBLE, hIncomeAfterTax DOUBLE, hEPSHist DOUBLE, hDPSHist DOUBLE,
    hCash DOUBLE, hInventory DOUBLE, hLongTermDebt DOUBLE, hEquity DOUBLE, hAssets DOUBLE, hAccountsPayable DOUBLE,
    hSharesOutstandingAdjusted DOUBLE, hSharesOutstanding DOUBLE, hRetainedEarnings DOUBLE,
    hCurrentAssets DOUBLE, hCurrentLiabilities DOUBLE, hCapex DOUBLE, hStocksIssued DOUBLE, hDebtIssued DOUBLE,
    hDividendPaid DOUBLE, hTotalCash DOUBLE, hFreeCashFlow DOUBLE,
    PRIMARY KEY (cTickerFK, hExchangeFK, hDate));
CREATE TABLE FxRate (fxDate DATE PRIMARY KEY, fxUSDCHF DOUBLE, fxUSDHKD DOUBLE, fxUSDSGD DOUBLE,
    fxUSDCNY DOUBLE, fxEURUSD DOUBLE, fxUSDJPY DOUBLE, fxUSDSEK DOUBLE, fxAUDUSD DOUBLE, fxUSDCAD DOUBLE,
    fxUSDDKK DOUBLE, fxUSDNOK DOUBLE, fxGBPUSD DOUBLE);

USE SD_UserData;
CREATE TABLE Accounts (UserId VARCHAR(80) PRIMARY KEY, Name VARCHAR(100), Email VARCHAR(100),
    ExpirationDate DATE, Credits INT, AccountType VARCHAR(20));
CREATE TABLE Lists (UserId VARCHAR(80) PRIMARY KEY, Version INT, ComputerName VARCHAR(255),
    Encrypted INT, XmlData LONGBLOB, Triggered INT);

-- the caller's login name
CREATE FUNCTION callerId() RETURNS VARCHAR(80) DETERMINISTIC
    RETURN SUBSTRING_INDEX(USER(), '@', 1);

-- the caller's access, as the text of DatabaseDefinitions.AccessCodes
CREATE FUNCTION callerAccess() RETURNS VARCHAR(30) READS SQL DATA
    RETURN (SELECT CASE WHEN COUNT(*) = 0 THEN 'DENIED'
                        WHEN MAX(ExpirationDate) < CURDATE() THEN 'DATE_LIMIT_EXPIRED'
                        WHEN MAX(Credits) <= 0 THEN 'ACCESS_LIMIT_EXPIRED'
                        ELSE 'ALLOWED' END
            FROM Accounts WHERE UserId = callerId());

DELIMITER //
CREATE PROCEDURE CompanyInfo.executeQuery(IN query TEXT)
BEGIN
    DECLARE access VARCHAR(30) DEFAULT SD_UserData.callerAccess();
    IF access <> 'ALLOWED' THEN
        SELECT access;
    ELSE
        PREPARE statement FROM query;
        EXECUTE statement;
        DEALLOCATE PREPARE statement;
    END IF;
END//

CREATE PROCEDURE getAccountInfo()
BEGIN
    DECLARE access VARCHAR(30) DEFAULT callerAccess();
    IF access <> 'ALLOWED' THEN
        SELECT access;
    ELSE
        SELECT UserId, Name, Email, ExpirationDate, Credits, AccountType FROM Accounts WHERE UserId = callerId();
    END IF;
END//

-- runs as the caller, so that SET PASSWORD sets the caller's own login password
CREATE PROCEDURE changePassword() SQL SECURITY INVOKER
BEGIN
    DECLARE access VARCHAR(30) DEFAULT callerAccess();
    DECLARE word VARCHAR(30) DEFAULT HEX(RANDOM_BYTES(8));
    IF access <> 'ALLOWED' THEN
        SELECT access;
    ELSE
        PREPARE statement FROM CONCAT('SET PASSWORD = PASSWORD(', QUOTE(word), ')');
        EXECUTE statement;
        DEALLOCATE PREPARE statement;
        SELECT word;
    END IF;
END//

-- the stored lists, and no row where there are none or access is not allowed
CREATE PROCEDURE updateUserData()
BEGIN
    SELECT 1 AS access, Version, ComputerName, XmlData FROM Lists
        WHERE UserId = callerId() AND callerAccess() = 'ALLOWED';
END//

-- stores the lists unless the stored version is newer, raising the version by one
CREATE PROCEDURE commitUserData(IN newVersion INT, IN newComputerName VARCHAR(255), IN newXmlData LONGBLOB)
BEGIN
    IF callerAccess() = 'ALLOWED' THEN
        DELETE FROM Lists WHERE UserId = callerId() AND Version <= newVersion;
        INSERT IGNORE INTO Lists (UserId, Version, ComputerName, XmlData)
            VALUES (callerId(), newVersion + 1, newComputerName, newXmlData);
    END IF;
    CALL updateUserData();
END//
DELIMITER ;

-- the sign-in stand-in's one login, for the example: it has no account, so the server denies it
CREATE OR REPLACE USER demo@'%' IDENTIFIED BY 'demo';
GRANT EXECUTE ON CompanyInfo.* TO demo@'%';
GRANT EXECUTE ON SD_UserData.* TO demo@'%';
