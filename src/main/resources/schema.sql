-- MariaDB schema for the com.dalrodor.wyvern library: the tables and columns its SQL uses.
-- Safe to load twice.

CREATE TABLE IF NOT EXISTS accounts (
    email            VARCHAR(255) NOT NULL PRIMARY KEY,
    password         VARCHAR(255) NOT NULL DEFAULT '',
    email_validated  BOOLEAN      NOT NULL DEFAULT FALSE,
    email_last_sent  DATETIME     NULL,
    failed_attempts  INT          NOT NULL DEFAULT 0,
    account_locked   BOOLEAN      NOT NULL DEFAULT FALSE,
    validation_token VARCHAR(255) NULL,
    token_expiration DATETIME     NULL,
    KEY accounts_validation_token (validation_token)
);

-- level must stay a signed INT: the character list reads it as java.lang.Integer.
CREATE TABLE IF NOT EXISTS players (
    name         VARCHAR(64)  NOT NULL PRIMARY KEY,
    email        VARCHAR(255) NOT NULL,
    password     VARCHAR(255) NOT NULL DEFAULT '',
    race         VARCHAR(64)  NOT NULL,
    image        VARCHAR(255) NOT NULL,
    sex          CHAR(1)      NOT NULL,
    xml          TEXT         NOT NULL,
    level        INT          NOT NULL DEFAULT 1,
    age          INT          NOT NULL DEFAULT 0,
    alignment    INT          NOT NULL DEFAULT 0,
    banished     INT          NOT NULL DEFAULT 0,
    bank_balance BIGINT       NOT NULL DEFAULT 0,
    deaths       INT          NOT NULL DEFAULT 0,
    login_count  INT          NOT NULL DEFAULT 0,
    quest_points INT          NOT NULL DEFAULT 0,
    xp           BIGINT       NOT NULL DEFAULT 0,
    wizard       INT          NOT NULL DEFAULT 0,
    score        BIGINT       NOT NULL DEFAULT 0,
    score_noqp   BIGINT       NOT NULL DEFAULT 0,
    rate         INT          NOT NULL DEFAULT 0,
    created_on   DATETIME     NOT NULL,
    updated_at   DATETIME     NOT NULL,
    last_login   DATETIME     NULL,
    KEY players_email (email)
);

CREATE TABLE IF NOT EXISTS steam_accounts (
    steamid VARCHAR(32)  NOT NULL PRIMARY KEY,
    email   VARCHAR(255) NOT NULL,
    KEY steam_accounts_email (email)
);

CREATE TABLE IF NOT EXISTS apple_emails (
    userid VARCHAR(255) NOT NULL PRIMARY KEY,
    email  VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS listnames (
    id   INT         NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(64) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS scores (
    id      BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name    VARCHAR(64)  NOT NULL,
    account VARCHAR(255) NOT NULL,
    list    INT          NOT NULL,
    score   BIGINT       NOT NULL,
    `when`  DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY scores_list_when (list, `when`)
);
